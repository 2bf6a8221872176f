/*
 * Holds one vehicle's ID, plate, current and previous stop IDs, position, delay and location-state
 * ID as plain values. The two constructors fill different subsets. One takes the location state
 * and leaves the coordinates at 0.0. The other takes coordinates and leaves the location state at
 * 0. The plate and delay are filled afterwards through setters.
 */
package com.ixrivik.objects;

/**
 * Class to represent in object a single bus, its position and the stops around it.
 */
public class BusInfo {
    private int veh_id;
    private String veh_plate;
    private int current_stop_id;
    private int previous_stop_id;
    private double latitude;
    private double longitude;
    private int delay;
    private int loc_state_id;

    /**
     * Latitude, longitude and delay keep Java's default 0, and the plate stays null until
     * setVeh_plate is called.
     */
    public BusInfo(int veh_id, int current_stop_id,int previous_stop_id, int loc_state_id){
        this.veh_id = veh_id;
        this.current_stop_id = current_stop_id;
        this.previous_stop_id = previous_stop_id;
        this.loc_state_id = loc_state_id;
    }

    public BusInfo(int veh_id, int current_stop_id,int previous_stop_id,double latitude,double longitude){
        this.veh_id = veh_id;
        this.current_stop_id = current_stop_id;
        this.previous_stop_id = previous_stop_id;
        this.latitude = latitude;
        this.longitude = longitude;
        // This assignment sets the same value the int field already has by default.
        this.delay = 0;
    }


    public int getVeh_id() {
        return veh_id;
    }

    public void setVeh_id(int veh_id) {
        this.veh_id = veh_id;
    }

    public int getCurrent_stop_id() {
        return current_stop_id;
    }

    public void setCurrent_stop_id(int current_stop_id) {
        this.current_stop_id = current_stop_id;
    }

    /**
     * There is no setter, so the previous stop is fixed at construction, as are latitude and
     * longitude.
     */
    public int getPrevious_stop_id() {
        return previous_stop_id;
    }


    public int getLoc_state_id() {
        return loc_state_id;
    }

    public void setLoc_state_id(int loc_state_id) {
        this.loc_state_id = loc_state_id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getVeh_plate() {
        return veh_plate;
    }

    public void setVeh_plate(String veh_plate) {
        this.veh_plate = veh_plate;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
