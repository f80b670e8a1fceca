package com.dorvofen.mapping.model;

import java.util.List;

/**
 * The device-locations response: {"data": [...]}.
 */
public class InternalSharedLocationArray {
    public List<InternalSharedLocation> data;
}
