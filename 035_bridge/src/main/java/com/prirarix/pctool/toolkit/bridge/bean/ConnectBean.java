/*
 * Holds the settings and live handles for one remote agent connection: identifiers, the bridge and
 * monitor clients, the local endpoint, serial rate and encoding, protocol and credentials, an SFTP
 * channel, a state and a ttl. Most values sit in JavaFX properties, each reached through a plain
 * getter and setter plus an xxxProperty accessor, so views can bind to them or listen for their
 * changes. The tunnel output, upload template, protocol and credential fields are plain fields and
 * raise no change events. clone builds a fresh bean and fills it through the getter and setter
 * pairs.
 */
package com.prirarix.pctool.toolkit.bridge.bean;

import com.jcraft.jsch.ChannelSftp;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.monitor.client.MonitorClient;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 连接信息Bean
 *
 */
public class ConnectBean {

	/**
	 * Starts as an empty string rather than null; the no-arg constructor keeps that by passing ""
	 * here and for validateCode.
	 */
	private SimpleStringProperty agentId = new SimpleStringProperty("");
	private SimpleStringProperty validateCode = new SimpleStringProperty("");

	private SimpleObjectProperty<BridgeControllerClient> client = new SimpleObjectProperty<>();

	private SimpleObjectProperty<MonitorClient> monitorClient = new SimpleObjectProperty<>();

	/**
	 * The default local endpoint is the loopback address on port 23, the standard Telnet port,
	 * which matches the TELNET default of protocol below.
	 */
	private SimpleStringProperty agentLocalHost = new SimpleStringProperty("127.0.0.1");
	/**
	 * Typed as Number rather than int, so getAgentLocalPort hands back a Number that callers must
	 * convert themselves.
	 */
	private SimpleObjectProperty<Number> agentLocalPort = new SimpleObjectProperty<>(23);

	/**
	 * 9600 and GBK apply until a setter overrides them.
	 */
	private SimpleIntegerProperty agentBandRate = new SimpleIntegerProperty(9600);
	private SimpleStringProperty agentEncoding = new SimpleStringProperty("GBK");

	private ApplyTunnelOutput applyTunnelOutput;
	private CliUploadInput cliUploadInputTemplate;

	private ObjectProperty<ChannelSftp> sftpChannel = new SimpleObjectProperty<>();

	private ProtocolEnum protocol = ProtocolEnum.TELNET;
	private String username = "";
	private String password = "";
	private String superPassword = "";

	/**
	 * A new bean starts ONLINE, not CONNECTING. volatile covers only the field reference, which is
	 * never reassigned here; value changes go through the property.
	 */
	private volatile SimpleObjectProperty<ConnectState> state = new SimpleObjectProperty<>(ConnectState.ONLINE);

	/**
	 * Starts at -1 until setTtl is called; nothing in this class reads it.
	 */
	private SimpleIntegerProperty ttl = new SimpleIntegerProperty(-1);
	
	/**
	 * customerName has a getter and setter but no property accessor, so clone copies it but
	 * outside code cannot bind to it.
	 */
	private SimpleStringProperty customerName = new SimpleStringProperty("");

	/**
	 * Delegates so that agentId and validateCode start as empty strings; clone relies on this
	 * constructor for its defaults.
	 */
	public ConnectBean() {
		this("", "");
		
	}

	public ConnectBean(String agentId, String validateCode) {
		this.agentId.set(agentId);
		this.validateCode.set(validateCode);
	}

	public String getAgentId() {
		return agentId.get();
	}

	public void setAgentId(String agentId) {
		this.agentId.set(agentId);
	}

	public SimpleStringProperty agentIdProperty() {
		return agentId;
	}

	public BridgeControllerClient getClient() {
		return client.get();
	}

	public void setClient(BridgeControllerClient client) {
		this.client.set(client);
	}

	public SimpleObjectProperty<BridgeControllerClient> clientProperty() {
		return client;
	}

	public MonitorClient getMonitorClient() {
		return monitorClient.get();
	}

	public void setMonitorClient(MonitorClient monitorClient) {
		this.monitorClient.set(monitorClient);
	}

	public SimpleObjectProperty<MonitorClient> monitorClientProperty() {
		return monitorClient;
	}

	public String getValidateCode() {
		return validateCode.get();
	}

	public void setValidateCode(String validateCode) {
		this.validateCode.set(validateCode);
	}

	public SimpleStringProperty validateCodeProperty() {
		return validateCode;
	}

	public String getAgentLocalHost() {
		return agentLocalHost.get();
	}

	public void setAgentLocalHost(String agentLocalHost) {
		this.agentLocalHost.set(agentLocalHost);
	}

	public SimpleStringProperty agentLocalHostProperty() {
		return agentLocalHost;
	}

	public Number getAgentLocalPort() {
		return agentLocalPort.get();
	}

	/**
	 * Accepts any Number, including null, which the property stores as given.
	 */
	public void setAgentLocalPort(Number agentLocalport) {
		this.agentLocalPort.set(agentLocalport);
	}

	public SimpleObjectProperty<Number> agentLocalPortProperty() {
		return agentLocalPort;
	}

	public ApplyTunnelOutput getApplyTunnelOutput() {
		return applyTunnelOutput;
	}

	public void setApplyTunnelOutput(ApplyTunnelOutput applyTunnelOutput) {
		this.applyTunnelOutput = applyTunnelOutput;
	}

	public CliUploadInput getCliUploadInputTemplate() {
		return cliUploadInputTemplate;
	}

	public void setCliUploadInputTemplate(CliUploadInput cliUploadInputTemplate) {
		this.cliUploadInputTemplate = cliUploadInputTemplate;
	}

	public int getAgentBandRate() {
		return agentBandRate.get();
	}

	public void setAgentBandRate(int agentBandRate) {
		this.agentBandRate.set(agentBandRate);
	}

	public SimpleIntegerProperty agentBandRateProperty() {
		return agentBandRate;
	}

	public String getAgentEncoding() {
		return agentEncoding.get();
	}

	public void setAgentEncoding(String agentEncoding) {
		this.agentEncoding.set(agentEncoding);
	}

	public SimpleStringProperty agentEncodingProperty() {
		return agentEncoding;
	}

	public ProtocolEnum getProtocol() {
		return protocol;
	}

	public void setProtocol(ProtocolEnum protocol) {
		this.protocol = protocol;
	}

	public ChannelSftp getSftpChannel() {
		return sftpChannel.get();
	}

	public void setSftpChannel(ChannelSftp sftpChannel) {
		this.sftpChannel.set(sftpChannel);
	}

	public ObjectProperty<ChannelSftp> sftpChannelProperty() {
		return sftpChannel;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ConnectState getState() {
		return state.get();
	}

	/**
	 * Setting the constant the property already holds raises no change event, because JavaFX
	 * properties notify only when the value differs.
	 */
	public void setState(ConnectState active) {
		this.state.set(active);
	}

	public SimpleObjectProperty<ConnectState> stateProperty() {
		return state;
	}

	public String getSuperPassword() {
		return superPassword;
	}

	public void setSuperPassword(String superPassword) {
		this.superPassword = superPassword;
	}

	public int getTtl() {
		return ttl.get();
	}

	public void setTtl(int ttl) {
		this.ttl.set(ttl);
	}

	public SimpleIntegerProperty ttlProperty() {
		return ttl;
	}

	public String getCustomerName() {
		return customerName.get();
	}

	public void setCustomerName(String customerName) {
		this.customerName.set(customerName);
	}

	// ******************* Clone 方法 BeanUtils 需要变量有getset方法
	public ConnectBean clone() {
		// The copy gets its own new JavaFX property objects, so listeners and bindings on this
		// bean's properties are not carried over; only values move, through the getter and setter
		// pairs.
		ConnectBean connectBean = new ConnectBean();
		try {
			// Any exception, for example from a getter or a type conversion, is swallowed, so the
			// caller may get a partly filled copy with no sign of the failure.
			BeanUtils.copyProperties(connectBean, this);
		} catch (Exception e) {
			// do nothing
		}
		return connectBean;
	}

}
