package in.mpower.getactive.mapp.android.events.contest;

import lombok.Getter;

/**
 * A contest winner as the event sends it: name, gender ("f"/"m"), picture id and prize amount.
 */
@Getter
public class WinnerItem {
    private String name;
    private String gender;
    private String pic;
    private String prize;
}
