package com.mimelio.dxbat;

import android.graphics.Point;
import android.net.Uri;

import java.util.ArrayList;

//	MediaCue implements a breath-specific media cue.
class MediaCue{ 
	private BreathPhase phaseType = BreathPhase.NONE;
	private Uri uri = Uri.EMPTY;
	private int  trackIndex = 0;
	private String path = "", fileName = "";
    int durationMs = 0, streamId = 0, soundId = 0;
    private boolean matched = false;
	private float volume = 1.0f, currentVolume = 0.8f, lowVolume = 0.2f;
    ArrayList<VolumePoint> patterns;
	private boolean[] enabledPostures;

	MediaCue(BreathEvent event){
		phaseType = event.phaseType;
		patterns = new ArrayList<VolumePoint>();
		setPath(event.path);
		trackIndex = event.trackIndex;
		// Sized by Posture.getCount(), so each rule's enabled array needs at least that many entries.
		enabledPostures = new boolean[Posture.getCount()];
	}
	
	private void parseUri(){
		uri = Uri.parse(path);
		fileName = uri.getLastPathSegment();
	}

	private void setPath(String value){
        path = value;
        parseUri();
	}
	
	// keep track of which postures this cue applies to
	void addPattern(VolumePoint r){
		patterns.add(r);
		for(int i = 0; i < enabledPostures.length; i++)
			enabledPostures[i] = enabledPostures[i] || r.enabled[i];
	}

	// returns true if the posture should check for pattern matches
	boolean matchesPosture(Posture posture){
		// A rule enabled for ANY makes the cue apply in every posture.
		return enabledPostures[Posture.ANY.ordinal()] || enabledPostures[posture.ordinal()];
	}

	void clearMatch(){
		matched = false;
	}
	
	boolean isMatched(){
		return matched;
	}
	
	// change volume
	void updateVolume(PolarPoint point, Posture posture, float[] phaseVolume){
        // Takes the closest rule for this posture, counting only distances under 5000, and keeps the
        // first on ties. With no match, volume keeps its previous value.
        int dmin = 5000;
        VolumePoint foundPattern = null;
		for(VolumePoint pattern: patterns)
        	if(pattern.matches(posture)){
        		int d = SoundRegion.distance(point, pattern.position);
	            if(d < dmin){
	                dmin = d;
	                foundPattern = pattern;	                
            	}
		    }
   		matched = (foundPattern != null);
		if(matched){
			int scaleZone = 0;
			for(; scaleZone < foundPattern.triangles.length; scaleZone++){
				if(SoundRegion.containsPoint(point.getPoint(), foundPattern.triangles[scaleZone]))
					break;
			}
			if(scaleZone < foundPattern.triangles.length){
				Point raw = point.getPoint();
				Point[] triangle = foundPattern.triangles[scaleZone];
				float pointToEdge = SoundRegion.distanceToSegment(raw, triangle[1], triangle[2]);
                float apexToEdge = foundPattern.edgeDistances[scaleZone];
                // Within 15 units of apexToEdge the rule's full scale is used; otherwise volume grows
                // with the fraction pointToEdge / apexToEdge.
                if((apexToEdge - pointToEdge) < 15.0f)
                    volume = foundPattern.scale;
				else 
					volume = foundPattern.offset + foundPattern.range * pointToEdge / apexToEdge;
			}else
            	volume = foundPattern.scale;
			// apply the phase transition factor
            switch(this.phaseType){
        		case INSPIRATION:
        		case EXPIRATION:
        			scaleZone = 1;
        			break;
        		case HEART:
        			scaleZone = 0;
        			break;
        		case OTHER:
        		case NONE:
        		default:
        			scaleZone = 2;
             }
            float transitionVolume = phaseVolume[scaleZone];
            // A factor above 1 moves volume toward 1, so 0.5 with 1.4 gives 0.7. A factor below 1
            // scales it, so 0.5 with 0.6 gives 0.3.
            if(transitionVolume > 1.0f)
            	volume += ((1.0f - volume) * (transitionVolume - 1.0f));
            else if(transitionVolume < 1.0f)
            	volume *= transitionVolume;
			// Splits volume into a 20% low part and an 80% current part, so 0.7 gives 0.14 and
			// 0.56.
			currentVolume = volume - (lowVolume = (volume * 0.2f));
		}
	}
	
	String getFileName(){
		return fileName;
	}

	String getPath(){
		return path;
	}
	
	int getTrackIndex(){
		return trackIndex;
	}
	
	BreathPhase getPhaseType(){
		return phaseType;
	}
	
	Uri getUri(){
		return uri;
	}
	
	float getCurrentVolume(){
		return currentVolume;
	}
	
	float getVolume(){
		return volume;
	}
	
	float getLowVolume(){
		return lowVolume;
	}
	
	public String toString(){
		return phaseType.name() + ", " + fileName;
	}
}
