package in.mpower.getactive.mapp.android.activity;

import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Iterates an inclusive range. The position lives in _currValue, so one instance should not be
 * iterated from two places at once.
 */
public final class Bounds<T extends Serializable> implements Iterator<T>, Serializable {
	private final T _lowerBound;
	private final T _upperBound;
	private final Incrementor<T> _incrementor;

	/**
	 * Null means not started, and next() then returns the lower bound.
	 */
	private T _currValue = null;

	/** Incrementor for Integer values */
	public static final Incrementor<Integer> INT_INCREMENTOR = new Incrementor<Integer>() {
		// Returns null once value reaches the upper bound, which ends iteration. Null arguments
		// throw on unboxing.
		public Integer compareAndIncrement(Integer value, Integer upperBound) {
			if (value < upperBound) {
				return value + 1;
			}
			else {
				return null;
			}
		}

		public Integer compareAndDecrement(Integer value, Integer lowerBound) {
			if (value > lowerBound) {
				return value - 1;
			} else {
				return null;
			}
		}
	};

	/** Incrementor for Date values. Increments by 1 day. */
	public static final DATE_INCREMENTOR DAY_INCREMENTOR = new DATE_INCREMENTOR() {
		protected void setFieldID() {
			_fieldID = Calendar.DAY_OF_YEAR;
		}

		protected void setIncrementValue() {
			_absoluteIncrementValue = 1;
		}
	};

	/** Incrementor for Date values. Increments by 7 days. */
	public static final DATE_INCREMENTOR WEEK_INCREMENTOR = new DATE_INCREMENTOR() {
		protected void setFieldID() {
			_fieldID = Calendar.DAY_OF_YEAR;
		}

		protected void setIncrementValue() {
			_absoluteIncrementValue = 7;
		}
	};

	/** Incrementor for Date values. Increments by 1 month. */
	public static final DATE_INCREMENTOR MONTH_INCREMENTOR = new DATE_INCREMENTOR() {
		protected void setFieldID() {
			_fieldID = Calendar.MONTH;
		}

		protected void setIncrementValue() {
			_absoluteIncrementValue = 1;
		}
	};

	/**
	 * <p>
	 * In this constructor, a generic iterator is created by providing it bounds. The bounds are expected to be non-null.
	 * and this iterator simply iterates between the given bounds. No writes are supported in this iterator i.e once the
	 * iterator has reached the upper bound, it is not reset. Iterating again would result in no further items being
	 * iterated on.
	 * </p>
	 * <p>
	 * This iterator can be used to increment values like dates, by any interval, those values that can be compared for
	 * equality(!=) like enums, and Integer values.
	 * </p>
	 * For example, here is how this iterator can be used to iterate on dates
	 * 
	 * <pre>
	 *      Bounds<Date> bounds=new Bounds<Date>(lowerBound,upperBound, Bounds.DAY_INCREMENTOR);
	 *      while (bounds.hasNext()) {
	 *          Date dayValue = bounds.next();
	 *          ...
	 *      }
	 * </pre>
	 * 
	 * @param lowerBound
	 *            lower bound for this iterator (inclusive)
	 * @param upperBound
	 *            upper bound for this iterator (inclusive)
	 */
	public Bounds(final T lowerBound, final T upperBound) {
		_lowerBound = lowerBound;
		_upperBound = upperBound;
		// Compares by reference. It yields the lower bound, then the upper bound, then stops. If
		// both bounds are the same object, only one value is produced.
		_incrementor = new Incrementor<T>() {
			@Override
			public T compareAndDecrement(T value, T lowerBound) {
				if (value != lowerBound) {
					return lowerBound;
				} else {
					return null;
				}
			}

			@Override
			public T compareAndIncrement(T value, T upperBound) {
				if (value != upperBound) {
					return upperBound;
				} else {
					return null;
				}
			}
		};
	}

	/**
	 * <p>
	 * In this constructor, a generic iterator is created by providing it bounds. The bounds are expected to be non-null.
	 * and this iterator simply iterates between the given bounds. No writes are supported in this iterator i.e once the
	 * iterator has reached the upper bound, it is not reset. Iterating again would result in no further items being
	 * iterated on.
	 * </p>
	 * <p>
	 * This iterator can be used to increment values like dates, by any interval, those values that can be compared for
	 * equality(!=) like enums, and Integer values.
	 * </p>
	 * For example, here is how this iterator can be used to iterate on dates
	 * 
	 * <pre>
	 *      Bounds<Date> bounds=new Bounds<Date>(lowerBound,upperBound, Bounds.DAY_INCREMENTOR);
	 *      while (bounds.hasNext()) {
	 *          Date dayValue = bounds.next();
	 *          ...
	 *      }
	 * </pre>
	 * 
	 * <p>
	 * For another example, here is how to get all days in a month using this iterator
	 * </p>
	 * <quote>
	 * 
	 * <pre>
	 *      static final Date lowerBound;
	 *      static final Date upperBound;
	 *      ...
	 *      Bounds<Date> bounds=new Bounds<Date>(lowerBound,upperBound, Bounds.DAY_INCREMENTOR.setTimeZone(someTimeZone));
	 *      ...
	 *      while (bounds.hasNext()) {
	 *          Date currDay = bounds.next();
	 *          ...
	 *      }
	 * </pre>
	 * 
	 * @param lowerBound
	 *            lower bound for this iterator (inclusive)
	 * @param upperBound
	 *            upper bound for this iterator (inclusive)
	 * @param incrementor
	 *            performs incrementing operation for this iterator
	 */

	public Bounds(final T lowerBound, final T upperBound, final Incrementor<T> incrementor) {
		_lowerBound = lowerBound;
		_upperBound = upperBound;
		_incrementor = incrementor;
	}

	/** Retrieves the lower bound of the iterator */
	public T getLowerBound() {
		return this._lowerBound;
	}

	/** Retrieves the upper bound of the iterator */
	public T getUpperBound() {
		return this._upperBound;
	}

	/** Returns true if more items can be iterated on, else false */
	public boolean hasNext() {
		// The first call is always true, even when the lower bound is past the upper. The check
		// computes the next value, and next() computes it again.
		return _currValue == null || _incrementor.compareAndIncrement(_currValue, _upperBound) != null;
	}

	/** Returns the next value or <b>NULL</b> if no more items can be iterated on */
	public T next() {
		// Past the end this returns null and sets _currValue to null, so a further next() starts
		// again from the lower bound.
		_currValue = _currValue == null ? _lowerBound : _incrementor.compareAndIncrement(_currValue, _upperBound);
		return _currValue;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/** Resets the iterator taking it to the beginning */
	public void resetIterator() {
		_currValue = null;
	}

	@Override
	public String toString() {
		// Walks the whole range regardless of the iterator position. The lower bound is always
		// printed, and every value is followed by a comma.
		T val = _lowerBound;
		StringBuffer sb = new StringBuffer();

		do {
			sb = sb.append(val).append(",");
		} while ((val = _incrementor.compareAndIncrement(val, _upperBound)) != null);

		return sb.toString();
	}

	/**
	 * Provides a way to increment any type of value and check if it is legal for increment like incrementing a date
	 */
	public static interface Incrementor<T> extends Serializable {
		public T compareAndIncrement(T v1, T upperBound);

		public T compareAndDecrement(T v1, T lowerBound);
	}

	/**
	 * Abstract base class for all days incrementors. Classes that perform increments for date values of this class by
	 * one or more days must extend this class. The main feature of this class is that it allows to set TimeZone for
	 * time base incremelnts
	 */
	public static abstract class DATE_INCREMENTOR implements Incrementor<Date> {
		protected int _fieldID = Calendar.DAY_OF_YEAR;
		protected int _absoluteIncrementValue = 1;
		protected TimeZone _timeZone = DateUtils.DEFAULT_TIME_ZONE;

		protected abstract void setFieldID();

		protected abstract void setIncrementValue();

		/**
		 * The abstract setters run here, after the field initializers above, so they override
		 * those defaults. They must not read subclass fields, which are not yet initialized.
		 */
		public DATE_INCREMENTOR() {
			setFieldID();
			setIncrementValue();
		}

		/**
		 * set the {@link TimeZone} for this incrementor. All increment and decrement operations with this incrementor
		 * (like for #DAY_INCREMENTOR) take place in this timezone
		 * 
		 * @param timeZone
		 *            the {@link TimeZone} to set
		 */
		public DATE_INCREMENTOR setTimeZone(TimeZone timeZone) {
			// Mutates and returns this instance. Calling it on a shared constant such as
			// DAY_INCREMENTOR changes the time zone for every user of that constant.
			this._timeZone = timeZone;
			return this;
		}

		/**
		 * Steps whenever date is strictly before the end, so the last value can pass it. Jan 1 to
		 * Jan 10 with WEEK_INCREMENTOR yields Jan 1, Jan 8, Jan 15. Calendar clamps month ends:
		 * Jan 31 plus one month gives the last day of February.
		 */
		public Date compareAndIncrement(Date date, Date endDate) {
			if (!(date.before(endDate))) {
				return null;
			} else {
				Calendar cal = Calendar.getInstance(_timeZone);
				cal.setTime(date);
				cal.add(_fieldID, _absoluteIncrementValue);
				return cal.getTime();
			}
		}

		public Date compareAndDecrement(Date date, Date lowerBound) {
			if (!(date.after(lowerBound))) {
				return null;
			} else {
				Calendar cal = Calendar.getInstance(_timeZone);
				cal.setTime(date);
				cal.add(_fieldID, _absoluteIncrementValue * -1);
				return cal.getTime();
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the bounds take part in hashCode and equals. The incrementor and the current
		// position are ignored.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_lowerBound == null) ? 0 : _lowerBound.hashCode());
		result = prime * result + ((_upperBound == null) ? 0 : _upperBound.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Bounds other = (Bounds) obj;
		if (_lowerBound == null) {
			if (other._lowerBound != null)
				return false;
		} else if (!_lowerBound.equals(other._lowerBound))
			return false;
		if (_upperBound == null) {
			if (other._upperBound != null)
				return false;
		} else if (!_upperBound.equals(other._upperBound))
			return false;
		return true;
	}
}
