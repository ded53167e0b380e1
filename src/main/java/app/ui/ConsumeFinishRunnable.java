/*
 * Delivers the result of a multi-item consume on the thread that runs it. It calls the owner's
 * listener with the owner's request and the purchase list given at construction.
 */
package app.ui;

import java.util.ArrayList;

final class ConsumeFinishRunnable implements Runnable {

	private ConsumeListener owner;
	private ArrayList purchases;
	
	ConsumeFinishRunnable(ConsumeListener owner, ArrayList list)
	{
		this.owner = owner;
		purchases = list;
	}
	
	@Override
	public final void run()
	{
		owner.listener.onConsumeMultiFinished(owner.request, purchases);
	}
}
