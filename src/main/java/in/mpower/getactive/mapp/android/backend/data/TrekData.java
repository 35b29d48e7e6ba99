/*
 * Wraps a single JTrekData with no added behaviour.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekData;
import in.mpower.getactive.mapp.android.common.data.DataObject;

public class TrekData extends DataObject<JTrekData> {

	protected TrekData(JTrekData data) {
		super(data);
	}
}
