/*
 * Maps the checkFirmware reply: a success flag, a response string and a nested DataArray.
 * DataArray holds the availability flag, version number, file name, download path and checksum.
 * Any key missing from the JSON leaves its field null.
 */
package com.solnonia.naviBOAT.model;

public class FirmwareDevices {


    public String response;
    public Boolean success;
    public DataArray dataArray;

    public DataArray getDataArray() {
        return dataArray;
    }

    public class DataArray {
        public Boolean isFirmwareAvailable;
        public Double versionNumber;
        public String filename;
        public String path;
        public String checksum;

        public String getFileName() {
            return filename;
        }
        public String getCheckSum() {
            return checksum;
        }
        public Double getVersionNumber() {
            return versionNumber;
        }
        /**
         * Returns the isFirmwareAvailable field, whatever the getter's name suggests.
         */
        public Boolean getIsVersionAvailable() {
            return isFirmwareAvailable;
        }
        public String getPath() {
            return path;
        }
    }
}
