/*
 * Builds subscription plans from a server response: fromJson walks data.features, a map of feature
 * keys to text, and data.options, a map of plans, and makes one Subscription per plan. Each plan's
 * periods array seeds a zero price per period, and its prices object then overwrites those entries
 * with real amounts keyed by the numeric period. Prices are read back by period with getPrice and
 * formatPrice, and period codes become text through the two static label maps.
 */
package com.ralrevan.models;

import android.util.Log;

import com.ralrevan.core.AppUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription
{
	// Period Label definitions
	public static final LinkedHashMap<Integer, String> PERIOD_LABELS = new LinkedHashMap<Integer, String>()
	{
		{
			// Keys are period codes as used in the prices map; the LinkedHashMap keeps them in the
			// order put here, and getPeriodLabel returns null for a code not listed.
			put(-1, "Just 1 Month");
			put(1, "Daily");
			put(2, "Every Month");
			put(3, "1 Year");
			put(4, "6 months");
		}
	};
	
	// Period Long Label definitions
	public static final LinkedHashMap<Integer, String> PERIOD_LABELS_LONG = new LinkedHashMap<Integer, String>()
	{
		{
			// Same period codes as PERIOD_LABELS with longer wording.
			put(-1, "Just 1 Month");
			put(1, "Per Day");
			put(2, "Per Month");
			put(3, "For 1 Year");
			put(4, "For 6 months");
		}
	};
	
	int planId = 0;
	int type = 0;
	String name = "";
	String label = "";
	double discount = 0d;
	LinkedHashMap<String, String> features = new LinkedHashMap<String, String>();
	LinkedHashMap<String, String> featureValues = new LinkedHashMap<String, String>();
	/**
	 * Insertion-ordered, so periods keep the order they first appeared in the plan's periods
	 * array; overwriting a price later does not move its key.
	 */
	LinkedHashMap<Integer, Double> prices = new LinkedHashMap<Integer, Double>();
	
    public void setType(int type)
    {
    	this.type = type;
    }

    public int getType()
    {
    	return this.type;
    }
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
    
    public void setDiscount(double discount)
    {
    	this.discount = discount;
    }

	public void addFeatureValue(String id, String value)
	{
		this.featureValues.put(id, value);
	}
	
	public LinkedHashMap<String, String> getFeatureValues()
	{
		return this.featureValues;
	}
	
	/**
	 * Copies entries into this object's own map, so the single featureList that fromJson passes to
	 * every plan is not shared between them.
	 */
	public void setFeatures(LinkedHashMap<String, String> features)
	{
        // Process features
        this.features.clear();
        this.features.putAll(features);
	}
	
	public LinkedHashMap<String, String> getFeatures()
	{
		return this.features;
	}
	
	public void putPrice(int period, double price)
	{
		this.prices.put(period, price);
	}
	
	public LinkedHashMap<Integer, Double> getPrices()
	{
		return this.prices;
	}
	
	public static String getPeriodLabel(int period)
	{
		return Subscription.PERIOD_LABELS.get(period);
	}
	
	/**
	 * The period must be a key of prices; otherwise get returns null and unboxing it to double
	 * throws NullPointerException.
	 */
	public double getPrice(int period)
	{
		return this.prices.get(period);
	}
	
	/**
	 * Formats with the currency of the device's default locale, so 9.99 becomes "$9.99" under US
	 * English; the symbol follows the locale, not the plan.
	 */
	public String formatPrice(int period)
	{
		double price = getPrice(period);
		Locale locale = Locale.getDefault();
		NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(locale);
		return priceFormatter.format(price);
	}
	
	/**
	 * A failure reading data, features or options returns an empty list, while a plan that fails
	 * is skipped on its own and the rest are still returned.
	 */
	public static ArrayList<Subscription> fromJson(JSONObject responseJson)
	{
		// Get subscriptions
    	ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
    	
    	try
    	{
    		// Get the data
    		JSONObject dataJson = new JSONObject(responseJson.getString("data"));
    		
    		// Get the features
    		JSONObject featuresJson = new JSONObject(dataJson.getString("features"));
    		
    		// Convert the features to a string array
    		LinkedHashMap<String, String> featureList = new LinkedHashMap<String, String>();
    		
    		// A bad feature entry stops collecting further features but keeps those already added,
    		// and the plans still parse.
    		try
    		{
    			Iterator<?> featuresKeyIterator = featuresJson.keys();
    			while (featuresKeyIterator.hasNext())
				{
					String featureKey = featuresKeyIterator.next().toString();
					String feature = featuresJson.getString(featureKey);
					Log.d("Subscription", "Adding: " + featureKey);
					featureList.put(featureKey, feature);
				}
    		}
    		catch (Exception exc)
    		{
    			exc.printStackTrace();
    		}
    		
    		// Get the plans
    		JSONObject plansJson = new JSONObject(dataJson.getString("options"));
    		
    		Iterator<?> keyIterator = plansJson.keys();
			while (keyIterator.hasNext())
			{
				try
				{
					// Every plan later gets the full feature list through setFeatures, while
					// featureValues holds only the features this plan lists.
					Subscription subscription = new Subscription();
					String optionKey = keyIterator.next().toString();
    				JSONObject optionJson = new JSONObject(plansJson.getString(optionKey));
    				
    				if (AppUtils.hasValue(optionJson, "name"))
    				{
    					subscription.setName(optionJson.getString("name"));
    				}

    				if (AppUtils.hasValue(optionJson, "type"))
    				{
    					subscription.setType(optionJson.getInt("type"));
    				}

    				if (AppUtils.hasValue(optionJson, "discount"))
    				{
    					subscription.setDiscount(optionJson.getDouble("discount"));
    				}
    				
    				// Set features
    				if (AppUtils.hasValue(optionJson, "features"))
    				{
    					// The plan lists feature keys; only keys present in the top-level features
    					// object are stored, with that object's text as the value.
    					JSONArray featureArray = new JSONArray(optionJson.getString("features"));
    					for (int i=0; i<featureArray.length(); i++)
    					{
    						try
    						{
    							String featureName = featureArray.getString(i);
    							if (AppUtils.hasValue(featuresJson, featureName))
    							{
    								subscription.addFeatureValue(featureName, featuresJson.getString(featureName));
    							}
    						}
    						catch (Exception exc)
    						{
    							exc.printStackTrace();
    						}

    					}
    				}
    				
    				// Configure price periods
    				if (AppUtils.hasValue(optionJson, "periods"))
    				{
    					JSONArray pricePeriodArray = new JSONArray(optionJson.getString("periods"));
    					for (int j=0; j<pricePeriodArray.length(); j++)
    					{
    						try
    						{
    							// Example: periods [2, 3] with prices {"2": {"0.00": {"price":
    							// 9.99}}} ends with prices {2: 9.99, 3: 0.0}.
    							int pricePeriod = pricePeriodArray.getInt(j);
    							
    							// Set default price for period as free
    							subscription.putPrice(pricePeriod, 0.00);
    						}
    						catch (Exception exc)
    						{
    							exc.printStackTrace();
    						}
    					}
    				}

    				// Configure the actual prices
    				if (AppUtils.hasValue(optionJson, "prices"))
    				{
    					JSONObject pricePeriodsJson = new JSONObject(optionJson.getString("prices"));
    					Iterator<?> pricePeriodsKeyIterator = pricePeriodsJson.keys();
    	    			while (pricePeriodsKeyIterator.hasNext())
    					{
    						try
    						{
    							String currentPeriodKey = pricePeriodsKeyIterator.next().toString();
    							JSONObject currentPeriod = new JSONObject(pricePeriodsJson.getString(currentPeriodKey));
    							// Each period's price object sits under the key "0.00" inside that
    							// period's entry; a missing key or a period key that is not an
    							// integer throws, skipping only that period.
    							JSONObject defaultPriceJson = new JSONObject(currentPeriod.getString("0.00"));
    							if (AppUtils.hasValue(defaultPriceJson, "price"))
    							{
    								subscription.putPrice(Integer.valueOf(currentPeriodKey), defaultPriceJson.getDouble("price"));
    							}
    						}
    						catch (Exception exc)
    						{
    							exc.printStackTrace();
    						}
    					}
    				}
    				
    				// Add features to the subscription object
    				subscription.setFeatures(featureList);
    				
    				// Add Subscription to list
    				subscriptions.add(subscription);
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
    	}
    	catch (Exception exc)
    	{
    		exc.printStackTrace();
    	}
    	
    	return subscriptions;
	}
}
