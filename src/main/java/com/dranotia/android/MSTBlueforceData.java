package com.dranotia.android;

/**
 * One synthetic beacon reading of the test-lab mode.
 */
public class MSTBlueforceData {
}
