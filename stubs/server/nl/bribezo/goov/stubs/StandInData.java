/*
 * Stand-in for the GoOV server's database: the data of the server stand-in, read from
 * stubs/data/goov.json (devices with their travellers, addresses, one transit line with its
 * trips and delays, the latest version per module) and the button images in stubs/data/images.
 */
package nl.bribezo.goov.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.bribezo.goov.TravelerService.Messages;

class StandInData {

    static class Stop {
        Messages.Place place;   // id, name, coordinates and platform; no times
        int minutes;            // ride time from the line's first stop
    }

    final Map<String, Messages.TravelerSync> travelers = new HashMap<>();
    final Map<Integer, JSONObject> addresses = new HashMap<>();
    final List<Stop> stops = new ArrayList<>();
    final Map<String, Integer> delays = new HashMap<>();
    final Map<String, Messages.VersionData> versions = new HashMap<>();
    final File images;
    String lineName, modality, agency, headsignForward, headsignBackward;
    int agencyId, firstMinute, lastMinute, every;

    StandInData(File dir) throws IOException, JSONException {
        images = new File(dir, "images");
        JSONObject root = new JSONObject(new String(
                Files.readAllBytes(new File(dir, "goov.json").toPath()), StandardCharsets.UTF_8));

        JSONArray adr = root.getJSONArray("addresses");
        for (int i = 0; i < adr.length(); i++) {
            addresses.put(adr.getJSONObject(i).getInt("id"), adr.getJSONObject(i));
        }

        JSONObject devices = root.getJSONObject("devices");
        for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
            String device = it.next();
            travelers.put(device, traveler(devices.getJSONObject(device)));
        }

        JSONObject line = root.getJSONObject("line");
        lineName = line.getString("name");
        modality = line.getString("modality");
        agency = line.getString("agency");
        agencyId = line.getInt("agencyId");
        JSONArray stopList = line.getJSONArray("stops");
        for (int i = 0; i < stopList.length(); i++) {
            JSONObject s = stopList.getJSONObject(i);
            Stop stop = new Stop();
            stop.place = Messages.Place.newBuilder()
                    .setPlcId(s.getInt("id"))
                    .setPlcName(s.getString("name"))
                    .setPlcLat(s.getDouble("lat"))
                    .setPlcLng(s.getDouble("lng"))
                    .setPlcPlatformcode(s.getString("platform"))
                    .build();
            stop.minutes = s.getInt("minutes");
            stops.add(stop);
        }
        headsignForward = stops.get(stops.size() - 1).place.getPlcName();
        headsignBackward = stops.get(0).place.getPlcName();
        JSONObject trips = line.getJSONObject("trips");
        firstMinute = minuteOfDay(trips.getString("first"));
        lastMinute = minuteOfDay(trips.getString("last"));
        every = trips.getInt("every");
        JSONObject delayList = line.getJSONObject("delays");
        for (Iterator<String> it = delayList.keys(); it.hasNext(); ) {
            String trip = it.next();
            delays.put(trip, delayList.getInt(trip));
        }

        JSONObject versionList = root.getJSONObject("versions");
        for (Iterator<String> it = versionList.keys(); it.hasNext(); ) {
            String module = it.next();
            JSONObject v = versionList.getJSONObject(module);
            versions.put(module, Messages.VersionData.newBuilder()
                    .setVersionNumber(v.getInt("number"))
                    .setDownloadUrl(v.getString("url"))
                    .build());
        }
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    Messages.Address address(int id) {
        JSONObject a = addresses.get(id);
        return a == null ? null
                : Messages.Address.newBuilder().setAdrId(id).setAdrName(a.optString("name")).build();
    }

    private Messages.TravelerSync traveler(JSONObject t) throws JSONException {
        Messages.Traveler.Builder traveler = Messages.Traveler.newBuilder()
                .setTraNameFull(t.getString("name"))
                .setTraCheckinReminder(t.optBoolean("checkinReminder"))
                .setTraShowChatButton(t.optBoolean("chatButton"));
        JSONObject settings = t.optJSONObject("settings");
        if (settings != null) {
            for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                String token = it.next();
                Messages.TravelerSetting.Builder setting = Messages.TravelerSetting.newBuilder()
                        .setSetting(Messages.Setting.newBuilder().setSetToken(token));
                Object value = settings.get(token);
                if (value instanceof Number) {
                    setting.setTrsInteger(((Number) value).intValue());
                } else {
                    setting.setSettingOption(Messages.SettingOption.newBuilder().setSopToken(value.toString()));
                }
                traveler.addTravelerSetting(setting);
            }
        }
        Messages.TravelerSync.Builder sync = Messages.TravelerSync.newBuilder()
                .setTraveler(traveler)
                .addAllAdrButton(buttons(t.optJSONArray("adrButtons")))
                .addAllContButton(buttons(t.optJSONArray("contButtons")))
                .addAllHelpButton(buttons(t.optJSONArray("helpButtons")));
        JSONArray pictos = t.optJSONArray("pictos");
        if (pictos != null) {
            Messages.Pictos.Builder list = Messages.Pictos.newBuilder();
            for (int i = 0; i < pictos.length(); i++) {
                list.addPicto(Messages.Picto.newBuilder().setPicBimIdentifier(pictos.getString(i)));
            }
            sync.setPictos(list);
        }
        return sync.build();
    }

    private List<Messages.Button> buttons(JSONArray list) throws JSONException {
        List<Messages.Button> buttons = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            Messages.Button.Builder button = Messages.Button.newBuilder()
                    .setButId(b.getInt("id"))
                    .setButOrder(b.getInt("order"));
            if (b.has("image")) {
                button.setButImageId(b.getString("image"));
            }
            if (b.has("menu")) {
                button.setButtonMenuTarget(Messages.ButtonMenu.newBuilder()
                        .setBtmName(b.getString("menu"))
                        .addAllButton(buttons(b.getJSONArray("buttons"))));
            } else if (b.has("contact")) {
                button.setContact(Messages.Contact.newBuilder()
                        .setConName(b.getString("contact"))
                        .setConValue(b.getString("phone")));
            } else if (b.has("address")) {
                button.setAddress(address(b.getInt("address")));
            }
            buttons.add(button.build());
        }
        return buttons;
    }
}
