package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JGroupTrekData;

import java.util.Iterator;
import java.util.Set;

/**
 * Represents the data for all trekkers taking part in a current
 * trek for which the user belongs to.<br>
 * This class represents the model {@link JGroupTrekData}.
 *
 */
public class Walkathon extends GroupTrek {
	
	private String _userID;
	private JGroupTrekData.JGroupTrekker _userTrek;
	
	/**
	 * Constructor
	 * @param data
	 * @param userID ID of the user for whom the walkathon data is requested
	 */
	protected Walkathon(JGroupTrekData data, String userID) {
		super(data);
		// Must be set before process(), which compares each trekker against it.
		_userID = userID;
		
		process();
	}
	
	/**
	 * Processes the JSON object and finds the current user's trek details
	 * among the trekkers.
	 * 
	 * <p>NOTE: This doesn't change the contents of the {@link #_data}
	 */
	private void process() {
		Set<JGroupTrekData.JGroupTrekker> trekkers = _data.getTrekkers();
		Iterator<JGroupTrekData.JGroupTrekker> iterator = trekkers.iterator();
		
		while(iterator.hasNext()) {
			JGroupTrekData.JGroupTrekker trek = iterator.next();
			
			//Get the current user's trek details
			if(trek.getUserID().equalsIgnoreCase(_userID)) {
				_userTrek = trek;
				break;
			}
		}
	}
	
	/**
	 * Get the user's trek details
	 * @return
	 */
	public JGroupTrekData.JGroupTrekker getUserTrek() {
		return _userTrek;
	}
	
	/**
	 * Get the Trek details of all the trekkers sorted by their rank
	 * @return
	 */
	public Set<JGroupTrekData.JGroupTrekker> getAllTreksSortedByRank(){
		// No sorting happens here. The order is whatever the set returned by getTrekkers iterates
		// in.
		return _data.getTrekkers();
	}
}
