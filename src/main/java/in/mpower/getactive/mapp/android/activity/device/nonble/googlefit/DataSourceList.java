/*
 * Models a list of Google Fit data sources and condenses it into a map of display labels; each
 * source may name a hardware device, an application, both, or neither. The nested types are plain
 * holders filled through setters, and every isValid override returns true. getDevices reads
 * dataSource directly, so that list must be non-null before the call.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceList extends JSONAdapter {
    private List<DataSourceItem> dataSource = null;

    public List<DataSourceItem> getDataSource() {
        return dataSource;
    }

    /**
     * Despite the variable name, keys are device UIDs or application package names and values are
     * readable labels; a null dataSource makes the loop throw NullPointerException.
     */
    public Map<String, String> getDevices() {
        Map<String, String> deviceNameToUidMap = new HashMap<String, String>();
        for (DataSourceItem item : dataSource) {
            // The device branch is taken whenever a device is present, even if an application is
            // also set. A device whose UID is already mapped is skipped, so the first label for a
            // UID is kept. Items with neither a device nor an application add nothing.
            if (item.getDevice() != null && !deviceNameToUidMap.containsKey(item.getDevice().getUid())) {
                // For manufacturer "M", model "X1" and type "watch", the label is "M X1(watch)"; a
                // null part is concatenated as "null".
                deviceNameToUidMap.put(item.getDevice().getUid(), item.getDevice().getManufacturer()+" "+item.getDevice().getModel()+"("+item.getDevice().getType()+")");
            } else if(item.getDevice() == null && item.getApplication() != null) {
                // Application entries are not checked for duplicates, so a later item with the
                // same package name replaces the earlier label. For example, package "p" with
                // version "2" gives "App :p Version:2".
                deviceNameToUidMap.put(item.getApplication().getPackageName(),"App :"+item.getApplication().getPackageName()+" Version:"+item.getApplication().getVersion());
            }
        }
        return deviceNameToUidMap;
    }

    class DataSourceDevice extends JSONAdapter {
        private String uid;
        private String manufacturer;
        private String version;
        private String type;
        private String model;

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUid(String uId) {
            this.uid = uId;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUid() {
            return uid;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public String getModel() {
            return model;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    public class DataSourceItem extends JSONAdapter {
        private DataSourceDevice device = null;
        private ApplicationData application = null;

        @Override
        public boolean isValid() {
            return true;
        }

        public void setApplication(ApplicationData application) {
            this.application = application;
        }

        public void setDevice(DataSourceDevice device) {

            this.device = device;
        }

        public DataSourceDevice getDevice() {
            return device;
        }

        public ApplicationData getApplication() {
            return application;
        }
    }

    public class ApplicationData extends JSONAdapter {

        private String packageName;
        private String version;

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
