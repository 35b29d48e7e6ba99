package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.common.utils.Assert;

/**
 * Collection address of an order (also an office location's address).
 */
public class Address {

    private String address;
    private String landmark;
    private String city;
    private Integer pin;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Integer getPin() {
        return pin;
    }

    public void setPin(Integer pin) {
        this.pin = pin;
    }

    /**
     * Address, landmark and "city-pin" on their own lines, skipping the parts that are missing.
     */
    public String getPrintableAddress() {
        StringBuilder builder = new StringBuilder(address == null ? "" : address);
        if (Assert.isValid(landmark)) {
            builder.append("\n").append(landmark);
        }
        if (Assert.isValid(city) || pin != null) {
            builder.append("\n").append(city == null ? "" : city)
                    .append(pin == null ? "" : "-" + pin);
        }
        return builder.toString();
    }

    /**
     * A home collection needs the address, the city and the pin code.
     */
    public OrderRequestValidation validate() {
        if (!Assert.isValid(address)) {
            return new OrderRequestValidation("Please enter the address");
        }
        if (!Assert.isValid(city)) {
            return new OrderRequestValidation("Please enter the city");
        }
        if (pin == null) {
            return new OrderRequestValidation("Please enter the pin code");
        }
        return new OrderRequestValidation();
    }
}
