/*
 * Holds five integer profile settings: height, weight, sex, age and a target. Values come from the
 * constructor, the setters, or instance, which parses them from a device response. equals treats
 * two objects as the same when all five fields match.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

public class PersonalInfo {
	
	private int _height, _weight, _sex, _age, _target;
	
	public PersonalInfo(int height, int weight, int sex, int age, int target){
		_height = height;
		_weight = weight;
		_sex = sex;
		_age = age;
		_target = target;
	}
	
	public int getHeight(){
		return _height;
	}
	
	public void setHeight(int height){
		_height = height;
	}
	
	public int getWeight(){
		return _weight;
	}
	
	public void setWeight(int weight){
		_weight = weight;
	}
	
	public int getSex(){
		return _sex;
	}
	
	public void setSex(int sex){
		_sex = sex;
	}
	
	public int getAge(){
		return _age;
	}
	
	public void setAge(int age){
		_age = age;
	}
	
	public int getTarget(){
		return _target;
	}
	
	public void setTarget(int target){
		_target = target;
	}
	
	/**
	 * Returns null for a null array or one shorter than 10 bytes. Bytes 4 to 7 are single unsigned
	 * values. The target takes bytes 8 and 9 little-endian, so 0x10 then 0x27 gives 10000.
	 */
	public static PersonalInfo instance(byte []data){
		if(data==null || data.length<10){
			return null;
		}
		return new PersonalInfo((data[4] & 0xff), (data[5] & 0xff), (data[6] & 0xff), 
				(data[7] & 0xff), ((data[8] & 0xff) | ((data[9] & 0xff) <<8)));
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if(obj == null)
			return false;
		// Uses getClass, so an instance of a subclass never equals a PersonalInfo.
		if(getClass() != obj.getClass())
			return false;
		PersonalInfo info=(PersonalInfo)obj;
		if(_age != info._age)
			return false;
		if(_height != info._height)
			return false;
		if(_sex != info._sex)
			return false;		
		if(_target != info._target)
			return false;
		if(_weight != info._weight)
			return false;
		return true;
	}
}
