// Stand-in for Google AdWords conversion tracking (com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter):
// reports nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
	}
}
