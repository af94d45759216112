/*
 * Keeps a sliding mean over a fixed-size circular buffer, either int or float depending on the
 * constructor. Only that one buffer is allocated, so callers must use the matching push, get and
 * clear methods. Both kinds share one write index and one filled flag.
 */
package com.mimelio.dxbat;

class MovingAverage{
    private int lastAverage = 0, sum = 0, index = 0, intBuffer[];
	private float lastFloatAverage = 0, floatSum = 0, floatBuffer[];
    private boolean filled = false;

    MovingAverage(float bufferSize){
    	floatBuffer = new float[Math.round(bufferSize)];
    }
    
    MovingAverage(int bufferSize){
        intBuffer = new int[bufferSize];
    }

    float pushFloat(float newValue){
    	floatSum += newValue - floatBuffer[index];
    	floatBuffer[index] = newValue;
        // Limit range of the circular buffer.
        index = ((index + 1) < floatBuffer.length) ? (index + 1) : 0;
        lastFloatAverage = floatSum / floatBuffer.length;
        return lastFloatAverage;
    }
    
    int pushInt(int newValue){
        sum += newValue - intBuffer[index];
        intBuffer[index] = newValue;
        // Limit range of the circular buffer.
        index = ((index + 1) < intBuffer.length) ? (index + 1) : 0;
        // Divides by the full buffer length even before it has filled, so early means are pulled
        // toward zero; e.g. size 5 and a single push of 10 gives 2. Integer division truncates.
        lastAverage = sum / intBuffer.length;
        return lastAverage;
    }

    boolean pushAndCheck(int newValue){
        pushInt(newValue);
        if (!filled)
            // This is the first time a full range has occurred.
            filled = index == 0;
        return  filled;
    }
    
    float getFloatAverage(){
    	return lastFloatAverage;
    }
    
    int getAverage(){
        return lastAverage;
    }
    
    // most recently added sample
    int getLatest(){
        // Before any push this reads the zeroed last slot.
        return (index > 0 ? intBuffer[index -1] : intBuffer[intBuffer.length - 1]);
    }

    boolean isFilled() {
        return filled;
    }
    
    void clearFloat(){
        floatBuffer = new float[floatBuffer.length];
        floatSum = 0;
        index = 0;
        lastFloatAverage = 0;
        filled = false;
    }

    void clearInt(){
        intBuffer = new int[intBuffer.length];
        sum = 0;
        index = 0;
        lastAverage = 0;
        filled = false;
    }
}
