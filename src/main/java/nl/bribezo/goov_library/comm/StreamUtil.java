package nl.bribezo.goov_library.comm;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class StreamUtil {

    /**
     * Read all data from an InputStream.
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException, InterruptedException {
        int nIn;
        byte[] buffer;
        int totalSize = 0;
        ArrayList<Pair<byte[], Integer>> packages = new ArrayList<>();
        while (true) {
            // Make new buffer
            buffer = new byte[256];
            // Read into buffer
            nIn = in.read(buffer);
            // If end of stream, break
            if (nIn < 0) break;
            // Save buffer, unless the read was empty
            if (nIn > 0) {
                packages.add(new Pair<byte[], Integer>(buffer, nIn));
                totalSize += nIn;
            }
            // Interrupts are seen only between reads, not during a blocking read, and
            // Thread.interrupted clears the flag.
            if (Thread.interrupted()) throw new InterruptedException();
        }
        byte[] responseByte = new byte[totalSize];
        int i = 0;
        for (Pair<byte[], Integer> pair: packages) {
            buffer = pair.first;
            nIn = pair.second;
            System.arraycopy(buffer, 0, responseByte, i, nIn);
            i += nIn;
        }
        return responseByte;
    }

    /**
     * Read all data from an InputStream.
     *
     * @param in The stream to read data from
     * @return Read data, using UTF-8 encoding
     * @throws UnsupportedEncodingException
     */
    public static String readStream(InputStream in) throws IOException, InterruptedException {
        byte[] responseByte = readStreamBytes(in);
        return new String(responseByte, 0, responseByte.length, "UTF-8");
    }
}
