package com.dorvofen.core.cme;

import okhttp3.Response;

/**
 * The network manager interface.
 *
 * The purpose of the NetworkManager interface is
 * to provide a single network interface for
 * the rest of the SDK.
 * It takes the responsibility of opening and
 * closing connections,
 * and response retrieve, away from the logic layer.
 *
 * The interface is responsible for including
 * authentication headers in every network call
 */
interface NetworkManager {

    /**
     * Simple GET request to download raw data.
     * @param url the URL to download data from.
     * @return the response object.
     */
    Response get(String url);

    /**
     * A get call to query from server.
     * @param url the URL to query data from.
     * @param callback the callback for response.
     */
    void get(String url, Callback<Response> callback);

    /**
     * Posts data to given URL endpoint.
     * @param url the URL to post data to.
     * @param data the data to post to URL end point.
     * @return the response object.
     */
    Response post(String url, String data);

    /**
     * A post call to update data to server.
     * @param url the URL to post data to.
     * @param data the data to post to URL end point.
     * @param callback the callback for response.
     */
    void post(String url, String data, Callback<Response> callback);

    /**
     * Puts data to given URL endpoint.
     * @param url the URL to put data to.
     * @param data the data to put to URL end point.
     * @return the response object.
     */
    Response put(String url, String data);

    /**
     * A put call to update data from server.
     * @param url the URL to put data to.
     * @param data the data to put to URL end point.
     * @param callback the callback for response.
     */
    void put(String url, String data, Callback<Response> callback);

    /**
     * Deletes data from given URL endpoint.
     * @param url the URL to delete data from.
     * @param data the data to delete from URL end point.
     * @return the response object.
     */
    Response delete(String url, String data);

    /**
     * A delete call to remove data from server.
     * @param url the URL to delete data from.
     * @param data the data to delete from URL end point.
     * @param callback the callback for response.
     */
    void delete(String url, String data, Callback<Response> callback);
}
