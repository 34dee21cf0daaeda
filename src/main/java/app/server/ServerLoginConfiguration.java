/*
 * Supplies the JAAS login configuration in code. Lookups for the app name given at construction
 * get a single REQUISITE entry for the configured login module with no options. Any other name
 * logs a warning and is looked up through ConfigFile, which reads the file-based JAAS
 * configuration.
 */
package app.server;

import com.sun.security.auth.login.ConfigFile;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import ini.util.StringUtils;

@SuppressWarnings("deprecation")
class ServerLoginConfiguration extends Configuration {
	private String appName = "";
	private String loginModuleName = "";
	private Logger log;

	public ServerLoginConfiguration(String appName, String loginModuleName, Logger log) {
		this.appName = appName;
		this.log = log;
		this.loginModuleName = loginModuleName;
	}

	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		// The comparison is StringUtils.isSame, so its own rules decide matching.
		boolean matched = StringUtils.isSame(this.appName, name);
		if (matched) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			
			AppConfigurationEntry ace = new AppConfigurationEntry(
					loginModuleName, AppConfigurationEntry.LoginModuleControlFlag.REQUISITE, options);
			
			return new AppConfigurationEntry[] { ace };
		}

		this.log.warning(StringUtils.format("The application name doesn't match app name. {0}:{1}", new String[]{ name, this.appName }));

		return new ConfigFile().getAppConfigurationEntry(name);
	}
}
