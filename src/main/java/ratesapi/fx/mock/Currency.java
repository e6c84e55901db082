/*
 * Interns currency value objects by code and fixes each one's quoting precision when it is first
 * requested. Callers go through forName, since the constructor is private.
 */
package ratesapi.fx.mock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Value object for currencies.
 * 
 */
public class Currency {

		private static final List ZERO_DECIMAL_CURRENCIES;
		/**
		 * Cache from code to Currency, so that repeated lookups of one code return the same
		 * instance.
		 */
		private static final Map byName = new HashMap();

		static {
			// Currencies quoted with zero decimals
			ZERO_DECIMAL_CURRENCIES = Arrays.asList(
					
					"BGN",
					"BHD",
					"BIF",
					"BYB",
					"CEX",
					"CLF",
					"CLP",
					"DCF",
					"DJF",
					"DXY",
					"GNF",
					"IQD",
					"JOD",
					"JPY",
					"KMF",
					"KRW",
					"MGF",
					"OMR",
					"PYG",
					"RWF",
					"TJR",
					"TND",
					"TPE",
					"UGX",
					"VUV",
					"XAG",
					"XAU",
					"XPD",
					"XPT" );
		}

		private String name;
		private int decimals;

		/**
		 * Synchronized because the HashMap cache is read and written here without any other
		 * locking. For example, two calls to forName("JPY") give the same object, with 0 decimals.
		 */
		public static synchronized Currency forName(String code) {
			Currency ret = (Currency) byName.get(code);
			if (ret == null) {
				ret = new Currency();
				ret.name = code;

				// Codes in the list get 0 decimals and any other code gets 2, so an unknown code
				// such as "ABC" gets 2.
				if (ZERO_DECIMAL_CURRENCIES.contains(code)) {
					ret.decimals = 0;
				} else {
					ret.decimals = 2;
				}

				byName.put(code, ret);
			}
			return ret;
		}

		private Currency() {
		}

		public String getName() {
			return name;
		}

		public int getDecimals() {
			return decimals;
		}

	}
