package app.ui;

import com.android.vending.billing.util.IabHelper;

import java.util.List;

/**
 * A request to consume purchases and the listener that is told when it finished.
 */
final class ConsumeListener {
	List request;
	IabHelper.OnConsumeMultiFinishedListener listener;
	
	ConsumeListener(List request, IabHelper.OnConsumeMultiFinishedListener listener)
	{
		this.request = request;
		this.listener = listener;
	}
}
