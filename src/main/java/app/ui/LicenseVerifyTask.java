/*
 * Verifies one response on behalf of a LicenseChecker callback. It checks the callback's object
 * against what the checker returns, then loads o.Aux by name and invokes its method with the
 * checker's public key, the nonce, the signed data and the signature. Failures are unwrapped and
 * rethrown unchecked out of run.
 */
package app.ui;

import com.google.android.vending.licensing.LicenseChecker;

import java.lang.reflect.Method;
import java.security.PublicKey;

public final class LicenseVerifyTask implements Runnable {

	private LicenseChecker.u9ded callback;
	private int nonce;
	private String signedData;
	private String signature;
	
	public LicenseVerifyTask(LicenseChecker.u9ded callback, int nonce, String signedData, String signature)
	{
		this.callback = callback;
		this.nonce = nonce;
		this.signedData = signedData;
		this.signature = signature;
	}
	
	@Override
	public final void run()
	{
		try
		{
			// If the object from the callback is absent from what the checker returns, the run
			// ends with no reflective call and no final call.
			if (!LicenseChecker.鷭(callback.this$0).contains(LicenseChecker.u9ded.鷭$2108ebf1(callback)))
				return;

			LicenseChecker.u9ded.櫯(callback);
			Object strategy = LicenseChecker.u9ded.鷭$2108ebf1(callback);
			PublicKey key = LicenseChecker.櫯(callback.this$0);
			int nonce = this.nonce;
			String data = this.signedData;
			String signature = this.signature;
			try
			{
				Class strategyClass = ReflectiveLoader.loadClass("o.Aux");
				Method verifyMethod = strategyClass.getMethod("\u9ded", PublicKey.class, int.class, String.class, String.class);
				verifyMethod.invoke(strategy, key, nonce, data, signature);
			}
			catch (Throwable ex)
			{
				// Method.invoke wraps exceptions thrown by the target in
				// InvocationTargetException; getCause rethrows the original throwable instead.
				throw ex.getCause();
			}

			// Reached only when the reflective call returned normally.
			LicenseChecker.櫯$7d3e50f0(callback.this$0, LicenseChecker.u9ded.鷭$2108ebf1(callback));
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
