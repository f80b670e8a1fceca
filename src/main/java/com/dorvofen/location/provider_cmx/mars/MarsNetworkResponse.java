package com.dorvofen.location.provider_cmx.mars;

/**
 * A MARS response: the shape is the one the managed provider's registration reads.
 */
public class MarsNetworkResponse extends com.dorvofen.location.provider_managed.cmx.mars.MarsNetworkResponse {
}
