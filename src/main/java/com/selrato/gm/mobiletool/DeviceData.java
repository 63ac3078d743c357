/*
 * Row model for a device list: the one-argument constructor makes a group header holding only a
 * title, and the other two make device rows with a name, an address and, optionally, recent text.
 */
package com.selrato.gm.mobiletool;

class DeviceData {

    boolean isHeader = false;

    String groupTitle;

    String name;
    String address;
    String recent;

    public DeviceData(String groupTitle){
        this.groupTitle = groupTitle;
        isHeader = true;
    }

    public DeviceData(String name, String address){
        this.name = name;
        this.address = address;
    }

    public DeviceData(String name, String address, String recent){
        this.name = name;
        this.address = address;
        this.recent = recent;
    }
}
