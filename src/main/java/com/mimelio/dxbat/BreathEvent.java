/*
 * Holds one breath-phase cue and builds it from a 'phase,file' text line, joining the base path
 * and the file name exactly as given.
 */
package com.mimelio.dxbat;

class BreathEvent {
	// BreathEvent data from text file line
	String path;
	BreathPhase phaseType = BreathPhase.NONE;
	int trackIndex;
	
	BreathEvent(BreathPhase type, String path, int trackIndex){
		phaseType = type;
		this.trackIndex = trackIndex;
		this.path = path;
	}
	
	// parse a comma separated phase event
	static BreathEvent parse(String s, String path, int trackIndex){
		BreathEvent event = null;
		// '2,/path/to.mp3'
        String[] params = s.split(",");
        // Any other field count yields null; so does an exception while parsing, such as a
        // non-integer phase, after its stack trace is printed.
        if(params.length == 2){
               try{
                       event = new BreathEvent(
                               BreathPhase.phaseAt(Integer.parseInt(params[0])), path + params[1], trackIndex);
               }catch(Exception e){
               	e.printStackTrace();
               }                
        }
        return event;
	}
}
