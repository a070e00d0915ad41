package com.belremex.strategy.risk;

import com.belremex.common.IPlugin;
import com.belremex.common.IRecoveryProcessor;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the risk properties by name and configures its risk checks with them. At start-up the
 * properties come from the recovery processor; every later change re-inits all the checks with
 * the new values.
 */
public class AlgoRiskManager implements IPlugin {

	private static final Logger log = LoggerFactory.getLogger(AlgoRiskManager.class);

	private final Map<String, String> riskProperties = new ConcurrentHashMap<String, String>();
	private List<RiskCheck> riskChecks;
	private IRecoveryProcessor<RiskProperty> recoveryProcessor;

	@Override
	public void init() throws Exception {
		// The recovery processor gives null when the store could not be read; the checks then
		// keep their defaults.
		List<RiskProperty> recovered = recoveryProcessor.recover();
		if (recovered == null) {
			log.error("Risk properties could not be recovered");
			return;
		}
		try {
			injectRiskProperties(recovered);
		} catch (RuntimeException e) {
			log.error("A stored risk property cannot be read, that check keeps its defaults: " + e.getMessage());
		}
		log.info("Recovered " + recovered.size() + " risk properties");
	}

	@Override
	public void uninit() {
		// Holds nothing to release: the properties stay stored.
	}

	/**
	 * Takes each property's value under its name and re-inits the risk checks with them.
	 */
	public void injectRiskProperties(List<RiskProperty> properties) {
		Map<String, String> newProperties = toMap(properties);
		riskProperties.putAll(newProperties);
		initRiskChecks(newProperties);
	}

	/**
	 * Only the new value is handed to the checks, so limits that a check changed and stored itself
	 * are not set back.
	 */
	public void updateRiskProperty(String name, String value) {
		riskProperties.put(name, value);
		initRiskChecks(Collections.singletonMap(name, value));
	}

	/**
	 * @return the value, or null when no property of that name is known
	 */
	public String getRiskPropertyValue(String name) {
		return riskProperties.get(name);
	}

	/**
	 * Builds the reply carrying the given (stored) properties as name to value.
	 */
	public ClientRiskPropertiesRequestEventReply processClientRiskPropertiesRequestEvent(
			ClientRiskPropertiesRequestEvent event, List<RiskProperty> properties) {
		ClientRiskPropertiesRequestEventReply reply = new ClientRiskPropertiesRequestEventReply(null, null);
		reply.setRiskPropertiesMap(toMap(properties));
		return reply;
	}

	private static Map<String, String> toMap(List<RiskProperty> properties) {
		Map<String, String> map = new HashMap<String, String>();
		for (RiskProperty riskProperty : properties) {
			map.put(riskProperty.getName(), riskProperty.getValue());
		}
		return map;
	}

	/**
	 * Every check is configured; a check that cannot read its values is logged, and the first such
	 * failure is rethrown after the others are done.
	 */
	private void initRiskChecks(Map<String, String> newProperties) {
		RuntimeException failure = null;
		for (RiskCheck riskCheck : riskChecks) {
			try {
				riskCheck.init(newProperties);
			} catch (RuntimeException e) {
				log.error(riskCheck.getClass().getSimpleName() + " cannot read its risk properties: " + e.getMessage());
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	public void setRiskChecks(List<RiskCheck> riskChecks) {
		this.riskChecks = riskChecks;
	}

	public void setRecoveryProcessor(IRecoveryProcessor<RiskProperty> recoveryProcessor) {
		this.recoveryProcessor = recoveryProcessor;
	}
}
