package org.jalmeno.md.drivers.steps;

/** StepHelperCalc is a helper class that calculates distance and
 * burned calories from a step count.
 */
public class StepHelperCalc { 
	
	/** Set metric units.
	 * Set true to enable metric units, else use imperial
	 */
	public void setMetric(boolean val){
		isMetricUnits = val;
	}
	
	/** Returns true if the counter is using metric units. */
	public boolean getMetric(){
		return isMetricUnits;
	}
	
	
	/** Sets the activity type
	 * Can be set to ACTIVITY_WALKING or ACTIVITY_RUNNING
	 * @param val value to set
	 */
	public void setActivityType(int val){
		activityType = val;
	}
	
	/** Set the body weight.
	 * May be needed for some calculations.
	 * @param val the body weight.
	 */
	public void setBodyWeight(double val){
		bodyWeight = val;
	}
	
	/** Set the step length. This is the distance in centimeters if the
	 * metric system is used, else the step length is in inches.
	 * @param val the step length
	 */
	public void setStepLength(double val){
		stepLength = val;
	}

	/** Sets the step count.
	 * This forces the helper class to use this step count. It is useful
	 * for initializing the helper class to the same count as the step counter.
	 * @param val the step count
	 */
	public void setSteps(int val){
		// cSteps changes only through this setter. onStep leaves it as it is.
		cSteps = val;
	}
	
	
	public void onStep(){
		
	}
	
	/**
	 * @return Returns the number of calories burned.
	 */
	public double getCalories(){
		
		double calories;
		if(isMetricUnits){
			// Any activityType other than ACTIVITY_RUNNING is treated as walking. The factor is
			// narrowed to float before use.
			float factor = (float)(activityType==ACTIVITY_RUNNING?METRIC_RUNNING_FACTOR:METRIC_WALKING_FACTOR);
			// Calories are distance times weight times factor. For 1000 steps of 60 cm, 1000 * 60
			// / 100000 = 0.6 km, and 0.6 * 70 kg * 0.708 ≈ 29.7 when walking.
			calories = cSteps * (bodyWeight * factor) * stepLength / 100000.0;
			
		}else{
			float factor = (float)(activityType==ACTIVITY_RUNNING?IMPERIAL_RUNNING_FACTOR:IMPERIAL_WALKING_FACTOR);
			// 63360 is the number of inches in a mile, so stepLength here must be in inches.
			calories = cSteps * (bodyWeight * factor) * stepLength / 63360.0;
		}
		return calories;
		
	}
	
	/**
	 * Returns the distance in either Kilometers or Miles depending on what units are being used.
	 * @return double of distance.
	 */
	public double getDistance(){
		if(isMetricUnits){
			// 100000 is the number of centimetres in a kilometre. For example, 1000 steps * 60 cm
			// gives 0.6.
			return cSteps *( stepLength / 100000.0);
		}else{
			return cSteps *( stepLength / 63360.0);
		}
	}
	
	/**
	 * Speed is not calculated; always returns 0.
	 */
	public double getSpeed(){
		return 0.0;
	}
	
	/**
	 * Pace is not calculated; always returns 0.
	 */
	public double getPace(){
		return 0.0;
	}
	
	
	/** Specifies the walking activity type. */
	public static final int ACTIVITY_WALKING = 0;
	/** Specifies the running activity type. */
	public static final int ACTIVITY_RUNNING = 1;
	
	private int cSteps = 0;
	private boolean isMetricUnits = true;
	private int activityType = ACTIVITY_WALKING;
	private double stepLength = 60; // Default in cm 
	private double bodyWeight = 70; // Default in Kg
	
	/** This is the metric conversion factor for running **/
	private static double METRIC_RUNNING_FACTOR = 1.02784823;
	
	/** This is the imperial conversion factor for running **/
	private static double IMPERIAL_RUNNING_FACTOR = 0.75031498;
	
	/** This is the metric conversion factor for walking **/
	private static double METRIC_WALKING_FACTOR = 0.708;
	
	/** This is the imperial conversion factor for walking **/
	private static double IMPERIAL_WALKING_FACTOR = 0.517;
				
}
