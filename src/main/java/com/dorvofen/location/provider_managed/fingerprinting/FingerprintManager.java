/*
 * Holds a venue's fingerprinting inputs: per-floor data files, floor ids paired by index with
 * filenames, a beacons JSON and a points JSON. The constructor normalizes the beacons JSON once,
 * so when that succeeds every uuid read from it later is lowercase. The range and
 * observable-beacon methods then parse either the beacons JSON or the points JSON through
 * PoiBeaconParser. Parse failures are logged and turned into empty or null results.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import com.dorvofen.core.PwLog;
import com.dorvofen.location.provider_managed.internal.Manager;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FingerprintManager implements Manager {

  private static final String TAG = "FingerprintManager";

  private String beaconsJson;
  private String pointsJson;
  private List<Long> floorIds;
  private List<String> floorFilenames;
  private Map<Integer, File> floorFiles;


  public FingerprintManager(Map<Integer, File> floorFiles,
                            List<Long> floorIds,
                            List<String> floorFilenames,
                            String beaconsJson,
                            String pointsJson){
    this.floorFiles = floorFiles;
    this.floorIds = floorIds;
    this.floorFilenames = floorFilenames;
    this.beaconsJson = makeBeaconsLowercase(beaconsJson);
    this.pointsJson = pointsJson;
  }

  /**
   * Beacons json has uuid's that need to be all lowercased.
   */
  private String makeBeaconsLowercase(String beaconsJson) {
    try {
      // Round-trips the JSON through Moshi to rewrite the uuids. If parsing gives null, or any
      // beacon has no uuid and so throws a NullPointerException, the original string is kept
      // unchanged.
      JsonAdapter<BeaconsJson> adapter = new Moshi.Builder().build().adapter(BeaconsJson.class);
      BeaconsJson obj = adapter.fromJson(beaconsJson);
      if (obj != null) {
        for (FingerprintBeacon beacon : obj.getBeacons()) {
          beacon.uuid = beacon.getUuid().toLowerCase();
        }
        return adapter.toJson(obj);
      }
    } catch (IOException | JsonDataException | NullPointerException e) {
      PwLog.d(TAG, String.valueOf(e.getLocalizedMessage()));
    }

    return beaconsJson;
  }

  public int getNumFloors(){
    return (floorIds.size());
  }

  public List<Long> getFloorIds(){
    return (floorIds);
  }

  public List<String> getFloorFilenames(){
    return (floorFilenames);
  }


  /**
   * Returns a mapping of floorIds to the filenames where these floor's fingerprints are stored
   * The index of the floorIds and floorFilenames lists define the id/filenames pairs
   */
  public Hashtable<String, String> getFloorIdMapping(){
    // Requires floorFilenames to be at least as long as floorIds and to hold no nulls, because
    // Hashtable rejects null values. For example, ids [3, 7] with names [a, b] give {3=a, 7=b}.
    Hashtable<String,String> mapping = new Hashtable<String,String>();
    for(int i=0; i<floorIds.size(); i++)
      mapping.put(String.valueOf(floorIds.get(i)), floorFilenames.get(i));
    return (mapping);
  }


  /**
   * Returns the uuids of all beacons in the beacons json, which all need to be ranged.
   */
  public HashSet<String> computeUuidsToRange(){
    // Using a set means beacons that share a uuid add it only once. A parse error leaves the set
    // empty.
    HashSet<String> uuids = new HashSet<String>();
    PoiBeaconParser beaconParser = new PoiBeaconParser();

    try{
      List<FingerprintBeacon> beacons = beaconParser.readBeacons(beaconsJson);
      for(FingerprintBeacon b : beacons){
        if (b.getUuid() != null)
          uuids.add(b.getUuid());
      }
    } catch (IOException e) {
      PwLog.e(TAG, "Error computing uuid's to range");
    }

    return(uuids);
  }



  /**
   * @return a json string of the beacons we should observe.
   */
  public String computeObservableBeacons(boolean fingerprinting){
    PoiBeaconParser parser = new PoiBeaconParser();
    // This local shadows the field, and it stays null if reading POIs from the points JSON fails.
    String beaconsJson = null;
    try{
      if(!fingerprinting){
        beaconsJson = this.beaconsJson;
        PwLog.d(TAG, "Using beaconFloorMap.json from bundle");
      }
      else {
        beaconsJson = parser.readBeaconPois(this.pointsJson);
      }
    } catch (IOException e) {
      PwLog.e(TAG, "Error computing observable beacons");
    }
    return(beaconsJson);
  }


  public String getFingerprintDataPath(int floorId){
    // floorId is boxed to Integer to match the map keys. An unknown floor returns an empty string,
    // not null.
    if(floorFiles.containsKey(floorId))
      return (floorFiles.get(floorId).getAbsolutePath());
    else{
      PwLog.e(TAG, "could not find fingerprint data path for floorId = "+floorId);
      return ("");
    }
  }


}
