package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * {@link} MistLoggingMetricsHub is responsible for:
 * 
 * <p>Aggregating metric information and deciding when it should be sent.</p>
 * 
 * logging based on message type and respecting logging frequency rules.
 *
 */
public class MistLoggingMetricsHub {
	
	private static final int metricFrequency = 3600;
	
	/* Number of repeated occurrences of a log type after which its entry is cleared */
	
	private static final int unrecognizedBeaconLogFrequency = 25;
	
	private static final int errorLogFrequency = 10;
	
	private static final int unknownPacketLogFrequency = 250;

	private static final int noOrgBeaconsLogFrequency = 10;
	
	private static final int NoMistNumberLogFrequency = 250;
	
	private static final int ConnectionDownLogFrequency = 25;
	
	private static final int IssueParsingLogFrequency = 200;
	
	private static final int beaconNotOnMapLogFrequency = 10;
	
	/* Aggregated metrics information */
		
	private HashMap<MistLogType, Integer> metricDictionary = new HashMap<MistLogType, Integer>();
	
	/**
	 * Each entry is {time, message, count}. A new entry holds a Date at index 0; an updated one
	 * holds a String.
	 */
	private HashMap<MistLogType, Object[]> sameLogMessage = new HashMap<MistLogType, Object[]>();
	
	private double batteryLevel = 0.0;
	
	/* Whether or not the Central Manager should log in Logcat */
	protected boolean shouldLoggingOccur = false;
	
	/* Regulator when the central manager should send metric information */
	protected boolean shouldSendMetricsNow = true;
	
	/* Incrementor towards the frequency of metrics sending */ 
	protected int metricsCounter = 0;


	
	MistLoggingMetricsHub() {
		
		metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
		metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
		metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
		metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
		metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
		metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
		metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
		// BATTERY holds the rounded battery level, not a count. For example, 42.5 is stored as 43.
		metricDictionary.put(MistLogType.BATTERY, (int) Math.round(batteryLevel));
	}
	
	/**
	 * Resets the logged metrics to zero.
	 */
	protected void resetMetricsDictionary(){
				
		metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
		metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
		metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
		metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
		metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
		metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
		metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
		metricDictionary.put(MistLogType.BATTERY, (int) Math.round(batteryLevel));
	}
	
	/**
	 * Increasing the value for the associated metrics that have been passed to it.
	 * @param logType The type of log message that is being inputted
	 */
	protected void increaseMetrics(MistOriginator centralManagerOriginator, MistLogType logType){
		
		int value;

	    switch(logType) {
	        case UNRECOGNIZED_BEACON_HEARD:
	        	// Unboxing here relies on the constructor having seeded every counted type with 0.
	        	// Types not listed in this switch leave the map unchanged.
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	            break;
	        case UNKNOWN_PACKETS:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	            break; 
	        case NO_BEACONS_FROM_ORG_HEARD:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	        	break;
	        case NO_MIST_LOCATION:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	        	break;
	        case CONNECTION_DOWN:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	        	break;
	        case ISSUE_PARSING_JSON:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	        	break;
	        case BEACON_NOT_ON_MAP:
	        	value = metricDictionary.get(logType);
	        	value += 1;
	        	metricDictionary.put(logType, value);
	        	break;
	        case BATTERY:
	        	metricDictionary.put(logType, (int) Math.round(batteryLevel));
	        	break;
	        }
	}
	

	protected void updateBatteryLevel(double batt){
		
		batteryLevel = batt;
		
		this.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BATTERY);
	}
	
	/**
	 * Counts the number of times a log message occurrence is the same based on its LogType and class that registered the Log message
	 * @param logMessage The log message that is registered.
	 * @param originator Which class in the code is it logged from.
	 * @param logType The type of message that is being inputted.
	 * @return Returns the number of occurrences of the message, or -1 if it is not stored.
	 */
	protected int countSameLogMessageOccurrence(String logMessage, MistOriginator originator, MistLogType logType) {
		
		// A count is returned only when the stored message equals the new one, ignoring case.
		// Otherwise -1 is returned and reportLogMessage replaces the entry.
		Object[] logArray = sameLogMessage.get(logType);
		
		if (logArray != null) {
			
			if(logArray.length == 3) {
				
				String tempMessage = null;
			
				if (logArray[1] instanceof String) {
					tempMessage = (String) logArray[1];
				}
					
				if (logArray[2] instanceof Integer) {
					
					if (tempMessage.equalsIgnoreCase(logMessage)) {
						
						return (int) logArray[2];
					}
				}
						
			}
		}

		return -1;
	}
	
	protected String getMessageType(MistLogType logType){
		
		String messageType = "";
		
		// BEACON_NOT_ON_MAP and BATTERY fall through and yield an empty string.
		switch(logType) {
		
	        case UNRECOGNIZED_BEACON_HEARD:
	        	messageType = "UnrecognizedBeaconHeard";
	            break;
	        case UNKNOWN_PACKETS:
		        messageType = "UnknownPacket";
	            break; 
	        case NO_BEACONS_FROM_ORG_HEARD:
	        	messageType = "NoBeaconsFromOrgHeard";
	        	break;
	        case NO_MIST_LOCATION:
	        	messageType = "NoMistLocation";
	        	break;
	        case CONNECTION_DOWN:
	        	messageType = "ConnectionDown";
	        	break;
	        case ISSUE_PARSING_JSON:
	        	messageType = "IssueParsingJson";
	        	break;
	       		
		}		
		return messageType;
	}
	
	/**
	 * Clears the stored entry of a log type once its occurrence count reaches the type's limit.
	 * @return Always true.
	 */
	protected boolean isLogFrequencyMetForMessageType(MistLogType logType) {
		
		int currentSecond;
		Object[] logArray;
		
		
		switch(logType) {
		
        case UNRECOGNIZED_BEACON_HEARD:
			
			// Requires an entry for logType whose index 2 holds an Integer. reportLogMessage
			// stores one just before calling this.
			logArray = sameLogMessage.get(logType);			
			currentSecond = (int) logArray[2];
				
			// For example, when the 25th identical unrecognized-beacon message is counted, the
			// entry is removed, so the next report starts a new entry at 1.
			if(currentSecond >= unrecognizedBeaconLogFrequency){
				
				sameLogMessage.remove(logType);
			}
			break;
		case UNKNOWN_PACKETS:
				
			logArray = sameLogMessage.get(logType);
				
			currentSecond = (int) logArray[2];
				
			if(currentSecond >= unknownPacketLogFrequency){
				sameLogMessage.remove(logType);
			}
			break;
										
		case NO_BEACONS_FROM_ORG_HEARD:
			logArray = sameLogMessage.get(logType);
			currentSecond = (int) logArray[2];
				
			if(currentSecond >= noOrgBeaconsLogFrequency){
				sameLogMessage.remove(logType);
			}
			break;
			
		case NO_MIST_LOCATION:
			
			logArray = sameLogMessage.get(logType);
			currentSecond = (int) logArray[2];
				
			if(currentSecond >= NoMistNumberLogFrequency){
				sameLogMessage.remove(logType);
			}
			break;
			
		case CONNECTION_DOWN:
			
			logArray = sameLogMessage.get(logType);
			currentSecond = (int) logArray[2];
				
			if(currentSecond >= ConnectionDownLogFrequency){

				sameLogMessage.remove(logType);
			}
			break;
			
		case ISSUE_PARSING_JSON:
			
			logArray = sameLogMessage.get(logType);		
			currentSecond = (int) logArray[2];
			
			if(currentSecond >= IssueParsingLogFrequency){
				sameLogMessage.remove(logType);
			}
			break;
			
		case BEACON_NOT_ON_MAP:
			logArray = sameLogMessage.get(logType);
			
			currentSecond = (int) logArray[2];

			if(currentSecond >= beaconNotOnMapLogFrequency){
				sameLogMessage.remove(logType);
			}
			break;
	       		
		}			
		
		return true;
	}
	
	/**
	 * Responsible for the business rules of each log message that is inputted
	 * @param logMessage The message that is being inputted
	 * @param originator Which class in the code is it logged from
	 * @param logType The type of message that is being inputted
	 */
	protected void reportLogMessage(String logMessage, MistOriginator originator, MistLogType logType){
		
		int temp;
		
		int messageCount = countSameLogMessageOccurrence(logMessage, originator, logType);
	
			
		if (messageCount != -1) {
									
			Object[] logArray = sameLogMessage.get(logType);
					
				
			String tempMessage = null;
			int tempSeconds = 0;
					
			if(logArray.length == 3) {
						
				if (logArray[1] instanceof String) {
					tempMessage = (String) logArray[1];
				}
							
				if (logArray[2] instanceof Integer) {
					tempSeconds = (int) logArray[2];
				}						
			}
					
			boolean isSameString = logMessage.equalsIgnoreCase(tempMessage);
					
			if (isSameString){
				temp = tempSeconds + 1;
				logArray[2] = temp;
			} else {
				logArray[2] = tempSeconds;
			}
					
			// Keeps the casing of the first stored message even when a repeat differs in case.
			logArray[1] = tempMessage;
			logArray[0] = (new Date()).toString();						
					
			sameLogMessage.put(logType, logArray);
					
			boolean frequencyMet = isLogFrequencyMetForMessageType(logType);
					
					
			if(frequencyMet){
				shouldLoggingOccur = true;
			} else {
				shouldLoggingOccur = false;
			}
				
		} else {
				
			shouldLoggingOccur = true;

			if(sameLogMessage == null){
				sameLogMessage = new HashMap<MistLogType, Object[]>();
			}
					
			// Starts the count at 1 and replaces any entry of this type that held a different
			// message.
			Object[] logArray = {new Date(), logMessage, 1};
			sameLogMessage.put(logType, logArray);
		}
	}
	
	/**
	 * Decides whether the metrics should be sent now.
	 */
	protected boolean shouldSendMetrics(){
		
		boolean sendMetric = shouldSendMetricsNow;
		
		// The random check runs only when the counter is a multiple of 60. nextInt(36000) yields 0
		// to 35999, and about one value in six passes n % 6 == 0. A counter of exactly 3600 always
		// passes.
		if(metricsCounter % 60 == 0){

		Random rand = new Random();
		
		int  n = rand.nextInt(600 * 60);
		
			if(n % 6 == 0 || metricsCounter == metricFrequency){
				
				sendMetric = true;

			}
		}
				
		return sendMetric;
	}
	
	protected String getLogMessage(){
		
		String logMessage = "";
		
		if(sameLogMessage != null){
			if(sameLogMessage.size() > 0){
				Set<MistLogType> logArrayKey = sameLogMessage.keySet();
				// Each pass overwrites logMessage, so only the entry visited last is returned.
				// HashMap iteration order is not defined.
				for(MistLogType logType: logArrayKey){
					Object[] logArray = sameLogMessage.get(logType);
					String date = null;
					String messageValue = null;
					
					if(logArray != null && logArray.length == 3){
						if (logArray[0] instanceof String) {
							date = ((String) logArray[0]).toString();
						}

						if (logArray[1] instanceof String) {
							messageValue = (String) logArray[1];
						}
					
						// Entries created by reportLogMessage hold a Date rather than a String, so
						// the current time is used for them.
						if(date == null){
							date = (new Date()).toString();
						}

						logMessage = date.concat(" ").concat(messageValue);
					}
				}
			}
		}
		return logMessage;
	}
}
