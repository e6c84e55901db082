/* Stand-in for the trading platform's client connection details sent to the server: a plain data holder. */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

public class ConnectionInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jvmVersion;
    private String installerVersion;
    private String jarVersion;
    private String webUrl;
    private String nirvanaExternalInterface;
    private String os;

    public void setJvmVersion(String jvmVersion) {
        this.jvmVersion = jvmVersion;
    }

    public void setInstallerVersion(String installerVersion) {
        this.installerVersion = installerVersion;
    }

    public void setJarVersion(String jarVersion) {
        this.jarVersion = jarVersion;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setNirvanaExternalInterface(String nirvanaExternalInterface) {
        this.nirvanaExternalInterface = nirvanaExternalInterface;
    }

    public void setOs(String os) {
        this.os = os;
    }
    public String getJvmVersion() {
        return jvmVersion;
    }

    public String getJarVersion() {
        return jarVersion;
    }

    public String getNirvanaExternalInterface() {
        return nirvanaExternalInterface;
    }

    public String getOs() {
        return os;
    }
}
