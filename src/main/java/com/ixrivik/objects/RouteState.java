/*
 * Bundles the planner screen's fields so they can be kept in a Bundle as a Parcelable; the class
 * only stores values and checks none of them. A Parcel is a plain sequence with no keys, so the
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them. Adding,
 * removing or reordering a field in one method without the other shifts every later read. A new
 * instance starts at false, zero and null until the setters fill it.
 */
package com.ixrivik.objects;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The planner's screen state kept with the instance state: the transport choice, both fields
 * (text, station id, location, place JSON, icon type) and both marker positions.
 */
public class RouteState implements Parcelable {
    /**
     * Booleans travel as an int, 1 for true, and read back as true only for exactly 1.
     */
    private boolean hasSelection;
    /**
     * Written with writeSerializable, so the list and its elements go through Java serialization;
     * null is allowed.
     */
    private ArrayList<TransportOption> transports;
    private String agency;
    private String originText;
    private String destinationText;
    private int originStationId;
    private int destinationStationId;
    private boolean originIsLocation;
    private boolean destinationIsLocation;
    /**
     * Kept beside the separate latitude and longitude doubles below; each is set through its own
     * setter, and nothing here keeps the two in step.
     */
    private Location originLocation;
    private Location destinationLocation;
    private int originType;
    private int destinationType;
    private double originLatitude;
    private double originLongitude;
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * Held as text, so the parcel carries a String instead of a place object.
     */
    private String originPlace;
    private String destinationPlace;

    public RouteState() {
    }

    @SuppressWarnings("unchecked")
    protected RouteState(Parcel in) {
        hasSelection = in.readInt() == 1;
        // readSerializable returns a plain Serializable, so the element type is not checked here;
        // a wrong stored type shows up only when an element is used.
        transports = (ArrayList<TransportOption>) in.readSerializable();
        agency = in.readString();
        originText = in.readString();
        destinationText = in.readString();
        originStationId = in.readInt();
        destinationStationId = in.readInt();
        originIsLocation = in.readInt() == 1;
        destinationIsLocation = in.readInt() == 1;
        // Location's class loader is passed so the framework can find its creator; a null written
        // by writeToParcel reads back as null.
        originLocation = in.readParcelable(Location.class.getClassLoader());
        destinationLocation = in.readParcelable(Location.class.getClassLoader());
        originType = in.readInt();
        destinationType = in.readInt();
        originLatitude = in.readDouble();
        originLongitude = in.readDouble();
        destinationLatitude = in.readDouble();
        destinationLongitude = in.readDouble();
        originPlace = in.readString();
        destinationPlace = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back. flags is passed on only to
        // the two nested Location writes.
        dest.writeInt(hasSelection ? 1 : 0);
        dest.writeSerializable(transports);
        dest.writeString(agency);
        dest.writeString(originText);
        dest.writeString(destinationText);
        dest.writeInt(originStationId);
        dest.writeInt(destinationStationId);
        dest.writeInt(originIsLocation ? 1 : 0);
        dest.writeInt(destinationIsLocation ? 1 : 0);
        dest.writeParcelable(originLocation, flags);
        dest.writeParcelable(destinationLocation, flags);
        dest.writeInt(originType);
        dest.writeInt(destinationType);
        dest.writeDouble(originLatitude);
        dest.writeDouble(originLongitude);
        dest.writeDouble(destinationLatitude);
        dest.writeDouble(destinationLongitude);
        dest.writeString(originPlace);
        dest.writeString(destinationPlace);
    }

    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * parcel; newArray supplies typed arrays.
     */
    public static final Creator<RouteState> CREATOR = new Creator<RouteState>() {
        @Override
        public RouteState createFromParcel(Parcel in) {
            return new RouteState(in);
        }

        @Override
        public RouteState[] newArray(int size) {
            return new RouteState[size];
        }
    };

    public boolean getHasSelection() {
        return hasSelection;
    }

    public void setHasSelection(boolean hasSelection) {
        this.hasSelection = hasSelection;
    }

    /**
     * Returns the list itself, so a caller's change to it changes this state too.
     */
    public ArrayList<TransportOption> getTransports() {
        return transports;
    }

    public void setTransports(ArrayList<TransportOption> transports) {
        this.transports = transports;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getOriginText() {
        return originText;
    }

    public void setOriginText(String originText) {
        this.originText = originText;
    }

    public String getDestinationText() {
        return destinationText;
    }

    public void setDestinationText(String destinationText) {
        this.destinationText = destinationText;
    }

    public int getOriginStationId() {
        return originStationId;
    }

    public void setOriginStationId(int originStationId) {
        this.originStationId = originStationId;
    }

    public int getDestinationStationId() {
        return destinationStationId;
    }

    public void setDestinationStationId(int destinationStationId) {
        this.destinationStationId = destinationStationId;
    }

    public boolean getOriginIsLocation() {
        return originIsLocation;
    }

    public void setOriginIsLocation(boolean originIsLocation) {
        this.originIsLocation = originIsLocation;
    }

    public boolean getDestinationIsLocation() {
        return destinationIsLocation;
    }

    public void setDestinationIsLocation(boolean destinationIsLocation) {
        this.destinationIsLocation = destinationIsLocation;
    }

    public Location getOriginLocation() {
        return originLocation;
    }

    /**
     * Stores the reference, so later changes made to that Location by the caller show up here.
     */
    public void setOriginLocation(Location originLocation) {
        this.originLocation = originLocation;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(Location destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public int getOriginType() {
        return originType;
    }

    public void setOriginType(int originType) {
        this.originType = originType;
    }

    public int getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(int destinationType) {
        this.destinationType = destinationType;
    }

    /**
     * A plain double defaulting to 0, so an unset position cannot be told apart from 0,0 here.
     */
    public double getOriginLatitude() {
        return originLatitude;
    }

    public void setOriginLatitude(double originLatitude) {
        this.originLatitude = originLatitude;
    }

    public double getOriginLongitude() {
        return originLongitude;
    }

    public void setOriginLongitude(double originLongitude) {
        this.originLongitude = originLongitude;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public void setDestinationLatitude(double destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(double destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    /**
     * Returns the stored text unchanged; null when no place was set or none was parcelled.
     */
    public String getOriginPlace() {
        return originPlace;
    }

    public void setOriginPlace(String originPlace) {
        this.originPlace = originPlace;
    }

    public String getDestinationPlace() {
        return destinationPlace;
    }

    public void setDestinationPlace(String destinationPlace) {
        this.destinationPlace = destinationPlace;
    }
}
