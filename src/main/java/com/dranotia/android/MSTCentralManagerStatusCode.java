/*
 * Seven status codes for connection stages and traffic events, such as connecting, metadata
 * download, health check and sent JSON.
 */
package com.dranotia.android;

public enum MSTCentralManagerStatusCode {
    MSTCentralManagerStatusCodeConnected,
    MSTCentralManagerStatusCodeConnecting,
    MSTCentralManagerStatusCodeDisconnected,
    MSTCentralManagerStatusCodeDownloadingMetaData,
    MSTCentralManagerStatusCodeHealthCheck,
    MSTCentralManagerStatusCodeReceivedLE,
    MSTCentralManagerStatusCodeSentJSON
}
