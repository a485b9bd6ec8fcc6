/*
 * Orders MyModel items by app name with String.compareTo, which is case-sensitive.
 */
package com.pellero.storeandshareapps.util;

import com.pellero.storeandshareapps.model.MyModel;

import java.util.Comparator;

public class MyComperator {
	public static class NameComparator implements Comparator<MyModel>{
	    public int compare(MyModel one, MyModel two) {
	        return one.getAppName().compareTo(two.getAppName());
	    }
	}
}
