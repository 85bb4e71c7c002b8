package co.uk.zaltevel;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.FreebiesServer;

/**
 * Runs a test class under Robolectric with the stand-in servers running. httpclient's
 * org.apache.http comes from its own jar, not android-all's older copy, and every sandbox shares
 * the one running stand-in.
 */
public class StandInRunner extends RobolectricTestRunner {
	public StandInRunner(Class<?> testClass) throws Exception {
		super(testClass);
		FreebiesServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("standin.")
				.build();
	}
}
