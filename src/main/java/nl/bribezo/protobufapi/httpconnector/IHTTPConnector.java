package nl.bribezo.protobufapi.httpconnector;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * IHTTPConnector offers lightweight http calls. There are three methods:
 * doPUT, doPOST and doGET. Protobuff messages can be used in the parameters and both doPOST and doGET return an InputStream.
 * Here you can read the received messages. The doPUT method returns nothing.
 */
public interface IHTTPConnector {


    /**
     * doGet performs a GET call on the server's api
     *
     * @param params Url parameters
     * @param call called method
     * @return Response InputStream
     */
    public InputStream doGet(String call, Map<String, String> params) throws IOException, HTTPException, URISyntaxException;

    /**
     * doGet performs a GET call on the server's api without parameters.
     *
     * @param call called method
     * @return Response InputStream
     */
    public InputStream doGet(String call) throws IOException, HTTPException, URISyntaxException;

    /**
     * doPost sends a Protobuf message to the server with a POST call
     *
     * @param call called method
     * @param msg Protobuf message
     * @return Response InputStream
     */
    public InputStream doPost(String call, MessageLite msg) throws IOException, HTTPException, URISyntaxException;

    /**
     * doPut sends a Protobuf message to the server with a PUT call.
     *
     * @param call called method
     * @param msg Protobuf message
     */
    public void doPut(String call, MessageLite msg) throws IOException, HTTPException, URISyntaxException;

}
