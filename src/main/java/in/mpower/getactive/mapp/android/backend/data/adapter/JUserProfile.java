/*
 * Holds a user's profile as nested parts: personal details, health details and social-network
 * token data, plus an image URI. Each part extends JSONAdapter and overrides isValid with its own
 * completeness rule. The outer profile accepts any state as valid, so callers must check each part
 * themselves. The social-network token status is kept as a code string and turned into an enum
 * value only when it is read.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.Date;
import java.util.List;

/**
 * The outer profile only holds references to the three parts; any of them stays null until its
 * setter is called.
 */
public class JUserProfile extends JSONAdapter {
	
	/**
	 * Identity and contact fields, all null until set; no setter checks or normalizes its value.
	 */
	public static class JPersonalDetails extends JSONAdapter {
		
		private String id	= null;
		private String name = null;
		private String dispname = null;
		private String gender = null;
		private String city = null;
		private String country = null;
		private String phone = null;
		private String altemail = null;
		private Date dob = null;
		private String profession = null;
		private String timezone = null;
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public String getCity() {
			return city;
		}
		public void setCity(String city) {
			this.city = city;
		}
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		public String getPhone() {
			return phone;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public String getAltemail() {
			return altemail;
		}
		public void setAltemail(String altemail) {
			this.altemail = altemail;
		}
		public Date getDOB() {
			return dob;
		}
		public void setDOB(Date dob) {
			this.dob = dob;
		}
		
		/**
		 * Only the name decides validity, so a record holding just a name passes while every other
		 * field may still be null.
		 */
		@Override
		public boolean isValid() {
			return (this.name != null) ;
		}
		

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getProfession() {
			return profession;
		}

		public void setProfession(String profession) {
			this.profession = profession;
		}

		public String getDisplayName() {
			return dispname;
		}

		public void setDisplayName(String name) {
			this.dispname = name;
		}

		public String getTimeZone() {
			return this.timezone;
		}

		public void setTimeZone(String zone) {
			this.timezone = zone;
		}

	}
	
	/**
	 * Holds a social-network access token and its status, each of which may be set without the
	 * other.
	 */
	public static class JSNData extends JSONAdapter {
		
		private String fbaccesstoken = null;
		public static enum SN_ACCESSTOKEN_STATUS {
			ACTIVE ("active"),
			EXPIRED ("expired"),
			OPTEDOUT ("optedout"),
			DONTASKME ("donotask"),
			NONE ("none");
			
			private String code;
			private SN_ACCESSTOKEN_STATUS(String code) {
				this.code = code;
			}
			
			public String getCode() {
				return this.code;
			}
			
			/**
			 * Compares the input with each code in turn, exactly and case-sensitively; a null or
			 * unrecognized code gives null rather than an exception, so "active" returns ACTIVE
			 * while "ACTIVE" returns null.
			 */
			public static SN_ACCESSTOKEN_STATUS getByCode(String code) {
				SN_ACCESSTOKEN_STATUS result = null;
				if ( code == null ) {
					return result;
				}
				
				if ( ACTIVE.getCode().equals(code) ) {
					result = ACTIVE;
				} else if ( EXPIRED.getCode().equals(code) ) {
					result = EXPIRED;
				} else if ( OPTEDOUT.getCode().equals(code) ) {
					result = OPTEDOUT;
				} else if ( DONTASKME.getCode().equals(code) ) {
					result = DONTASKME;
				} else if ( NONE.getCode().equals(code) ) {
					result = NONE;
				}
				return result;
			}
		};
		/**
		 * Stored as the enum's code string; the getter and setter translate, so a code outside the
		 * five known ones reads back as null.
		 */
		private String fbaccesstokenstatus = null;
		
		public String getFBAccessToken() {
			return fbaccesstoken;
		}
		
		public void setFBAccessToken(String token) {
			this.fbaccesstoken = token;
		}
		
		@Override
		public boolean isValid() {
			// Valid once either a token or a status code is present, so a status alone, such as
			// optedout with no token, counts.
			return ( (this.fbaccesstoken != null) || (this.fbaccesstokenstatus != null)  );
		}

		public SN_ACCESSTOKEN_STATUS getFBAccessTokenStatus(){
			return SN_ACCESSTOKEN_STATUS.getByCode(this.fbaccesstokenstatus);
		}

		public void setFBAccessTokenStatus(SN_ACCESSTOKEN_STATUS fbaccesstokenstatus2) {
			// Passing null clears the stored code instead of failing on getCode.
			this.fbaccesstokenstatus = ( fbaccesstokenstatus2 == null ? null : fbaccesstokenstatus2.getCode() );
		}
	}
	
	private String id	= null;
	private String imageuri	= null;
	private JHealthDetails healthdetails = null;
	private JPersonalDetails personaldetails = null;
	private JSNData sndata = null;
	
	
	public JHealthDetails getHealthDetails() {
		return healthdetails;
	}
	public void setHealthDetails(JHealthDetails healthdetails) {
		this.healthdetails = healthdetails;
	}
	public JPersonalDetails getPersonalDetails() {
		return personaldetails;
	}
	public void setPersonalDetails(JPersonalDetails p) {
		this.personaldetails = p;
	}
	public void setSNData(JSNData socialNetworkData) {
		this.sndata = socialNetworkData;
		
	}
	public String getImageURI() {
		return this.imageuri;
	}
	public void setImageURI(String imageURI) {
		this.imageuri = imageURI;
	}
	/**
	 * Always valid, whatever the state of the nested parts.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	public static class JHealthDetails extends JSONAdapter {
		private  List<String> conditions = null;
		/**
		 * -1 marks an unset weight or height.
		 */
		private float weight = -1;
		private float height = -1;
		
		public List<String> getConditions() {
			return conditions;
		}
		public void setConditions(List<String> conditions) {
			this.conditions = conditions;
		}
		public float getWeight() {
			return weight;
		}
		public void setWeight(float weight) {
			this.weight = weight;
		}
		public float getHeight() {
			return height;
		}
		public void setHeight(float height) {
			this.height = height;
		}
		@Override
		public boolean isValid() {
			// Both values must be strictly positive, so an unset (-1) or zero value in either one
			// fails.
			return (this.weight > 0 && this.height > 0);
			
		}
	}
}
