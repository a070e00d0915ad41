/*
 * Tests the reference data manager of the shared test server through request and reply events sent
 * by the test client, checking the results in the manager's lookups, in the persistence manager
 * and in direct Hibernate queries. Before any test, the contract and security sample files are
 * loaded over the bus. Each request goes through ask, which clears the client, sends, and waits up
 * to ten seconds for the reply type. Some tests persist extra rows with tokens from 99001 up and
 * the symbol prefix ZZTEST, chosen apart from the sample data so the searches and symbol checks
 * can tell them apart.
 */
package com.belremex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belremex.common.IPersistenceManager;
import com.belremex.common.business.ContractDataProvider;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.AsyncEvent;
import com.belremex.common.event.signal.StaticDataReplyEvent;
import com.belremex.common.event.signal.StaticDataRequestEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesRequestEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.LoadRefDataReplyEvent;
import com.belremex.common.event.system.LoadRefDataRequestEvent;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.staticdata.Security;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.server.persistence.TrimPersistenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBReferenceDataManagerTest {

	/**
	 * Set once in loadSamples and read by every test and helper.
	 */
	static TestServer server;
	static PersistenceManager pm;
	static DBReferenceDataManager refData;

	@BeforeAll
	static void loadSamples() throws Exception {
		server = TestServer.get();
		pm = server.bean(PersistenceManager.class);
		refData = server.bean(DBReferenceDataManager.class);
		// Contracts load before securities; each load must report success and the matching
		// message, or no test runs.
		for (String[] file : new String[][] { { "Contract File", "contract.txt" }, { "Security File", "security.txt" } })
			assertLoaded(file[0], file[1]);
	}

	static void assertLoaded(String type, String file) throws Exception {
		// The file name is resolved under conf/refdata.
		LoadRefDataReplyEvent reply = load(type, "conf/refdata/" + file);
		assertTrue(reply.isStatus());
		assertEquals(type + " Loaded Successfully", reply.getMessage());
	}

	static LoadRefDataReplyEvent load(String type, String file) throws Exception {
		LoadRefDataRequestEvent request = new LoadRefDataRequestEvent(null, null);
		request.setRefDataType(type);
		// The path is made absolute against the test's working directory before it goes to the
		// server.
		request.setFilePath(new File(file).getAbsolutePath());
		return ask(request, LoadRefDataReplyEvent.class);
	}

	/**
	 * Clears the client first so an earlier reply of the same type can't be taken for this one;
	 * the assertion names the reply type when none arrives in ten seconds.
	 */
	static <T extends AsyncEvent> T ask(AsyncEvent request, Class<T> replyType) throws Exception {
		server.client().clear();
		server.client().send(request);
		T reply = server.client().await(replyType, 10000);
		assertNotNull(reply, replyType.getSimpleName());
		return reply;
	}

	@Test
	void loadsEachFileTypeAndFailsOnAMissingFile() throws Exception {
		RefData future = refData.getRefData("NIFTY-35001");
		assertEquals(75, future.getLotSize());
		// The future carries "-1" as its strike; the same field reads back as a String here.
		assertEquals("-1", future.get(String.class, RefDataField.STRIKE_PRICE.value()));
		assertEquals(1498318200, future.get(int.class, RefDataField.EXPIRY.value()));
		assertEquals(24080.25, future.get(double.class, RefDataField.CLOSE.value()));
		// The 1e-6 tolerance allows for floating point in the stored limit.
		assertEquals(140910.0, refData.getRefData(2885).get(double.class, RefDataField.HIGHER_PRICE_LIMIT.value()), 1e-6);
		assertTrue(server.bean(ContractDataProvider.class).getContracts().containsKey("NIFTY-40004"));

		// Position limit files update securities already loaded, so they run after the security
		// file.
		assertLoaded("Market Wide Position Limit", "mwpl.txt");
		assertLoaded("Trading Member Position Limit", "tmpl.txt");
		Security infy = pm.searchSecurityByToken(1594).get(0);
		assertEquals(190000000.0, infy.getMwpl());
		assertEquals(9500000.0, infy.getTmpl());
		assertEquals(9500000.0, refData.getRefData("INFY-1594").get(double.class, RefDataField.TRADING_MEMBER_POSITION_LIMIT.value()));
		// A security missing from the limit file keeps a null limit rather than zero.
		assertNull(pm.searchSecurityByToken(11536).get(0).getMwpl());

		assertLoaded("Bhav Copy File", "bhav.csv");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try (Session session = server.bean(SessionFactory.class).openSession()) {
			// Bhav copy rows go to their own table and are checked straight through Hibernate,
			// with the expiry parsed as a date.
			assertEquals(1110.60, session.createQuery("select close from Bhavcopy where optionType = 'PE' and expiry = ?1",
					Double.class).setParameter(1, day.parse("2027-06-24")).uniqueResult());
		}

		// A missing file yields a failed reply with a fixed message, and the data loaded before
		// stays in place.
		LoadRefDataReplyEvent failed = load("Contract File", "conf/refdata/missing.txt");
		assertFalse(failed.isStatus());
		assertEquals("File Loading Failed", failed.getMessage());
		assertNotNull(refData.getRefData("NIFTY-35001"));
	}

	@Test
	void initLoadsOnlyEnabledContractsAndEnabledEqSecurities() throws Exception {
		// One disabled contract, one enabled security in series BE and one disabled EQ security:
		// none of them may show up after init.
		pm.persistContract(contract(99001, false));
		pm.persistSecurity(security(99002, "BE", true));
		pm.persistSecurity(security(99003, "EQ", false));
		TrimPersistenceManager trim = new TrimPersistenceManager();
		trim.setSessionFactory(server.bean(SessionFactory.class));
		// The same checks run once with the server's persistence manager and once with a fresh
		// TrimPersistenceManager on the same session factory, each feeding a new manager with its
		// own contract provider.
		for (IPersistenceManager persistence : List.<IPersistenceManager>of(pm, trim)) {
			DBReferenceDataManager manager = new DBReferenceDataManager();
			manager.setPersistenceManager(persistence);
			manager.setContractDataProvider(new ContractDataProvider());
			// init reads the database, so it sees the rows persisted just above.
			manager.init();
			Set<String> symbols = manager.getRefDataCollection().stream().map(RefData::getSymbol).collect(Collectors.toSet());
			assertTrue(symbols.containsAll(Set.of("NIFTY-35001", "NIFTY-40004", "RELIANCE-2885", "TCS-11536")), symbols.toString());
			// disjoint shows that each of the three test rows was filtered out.
			assertTrue(Collections.disjoint(symbols, Set.of("ZZTEST-99001", "ZZTEST-99002", "ZZTEST-99003")), symbols.toString());
			assertEquals(75, manager.getRefData(40003).getLotSize());
		}
	}

	/**
	 * Builds an index future contract with prefix ZZTEST, so its symbol is ZZTEST-token.
	 */
	static Contract contract(int token, boolean enabled) {
		Contract contract = new Contract();
		contract.setToken(token);
		contract.setOrderSymbol("ZZTEST");
		contract.setInstrumentName("FUTIDX");
		contract.setStrikePrice("-1");
		contract.setOptionType("XX");
		contract.setMinimumLotSize(50);
		contract.setEnabled(enabled);
		return contract;
	}

	static Security security(int token, String series, boolean enabled) {
		Security security = new Security();
		security.setToken(token);
		security.setOrderSymbol("ZZTEST");
		security.setSeries(series);
		security.setBoardLotQuantity(1);
		// The credit rating string holds a low and a high value joined by "-", which the update
		// test later checks.
		security.setCreditRating("90.00-110.00");
		security.setEnabled(enabled);
		return security;
	}

	@Test
	void searchesByOrderSymbolExpiryOptionTypeAndStrike() throws Exception {
		// RefDataField values are the keys of the search map.
		String symbol = RefDataField.ORDER_SYMBOL.value(), expiry = RefDataField.EXPIRY.value();
		String optionType = RefDataField.OPTION_TYPE.value(), sampleExpiry = "1498318200";
		assertEquals(Set.of("NIFTY-35001", "NIFTY-40001", "NIFTY-40002", "NIFTY-40003", "NIFTY-40004"),
				search(Map.of(symbol, "NIFTY", expiry, sampleExpiry), true));
		// The assertions expect unique searches to match the symbol exactly ("NIF" finds nothing)
		// and non-unique ones to match by prefix ("IN" finds INFY, "NIF" with CE finds two).
		assertEquals(Set.of(), search(Map.of(symbol, "NIF", expiry, sampleExpiry), true));
		assertEquals(Set.of("INFY-1594"), search(Map.of(symbol, "IN"), false));
		assertEquals(Set.of("NIFTY-40001", "NIFTY-40003"), search(Map.of(symbol, "NIF", expiry, sampleExpiry, optionType, "CE"), false));
		assertEquals(Set.of("NIFTY-40002"), search(Map.of(RefDataField.STRIKE_PRICE.value(), "2400000", optionType, "PE",
				expiry, sampleExpiry), true));
		// An empty parameter map finds nothing rather than everything.
		assertEquals(Set.of(), search(Map.of(), true));
	}

	static Set<Object> search(Map<String, String> parameters, boolean unique) throws Exception {
		SearchInstrumentRequestEvent request = new SearchInstrumentRequestEvent(null, null);
		// Map.of gives an immutable map; the request gets a HashMap copy.
		request.setSearchParameters(new java.util.HashMap<String, String>(parameters));
		request.setUnique(unique);
		SearchInstrumentReplyEvent reply = ask(request, SearchInstrumentReplyEvent.class);
		assertTrue(reply.isStatus());
		// A set of symbols makes the checks ignore order and duplicates in the reply.
		return reply.getInstruments().stream().map(i -> i.get(RefDataField.SYMBOL.value())).collect(Collectors.toSet());
	}

	@Test
	void staticDataCarriesSymbolAndLotSize() throws Exception {
		RefData reply = ask(new StaticDataRequestEvent("NIFTY-40002", null, null), StaticDataReplyEvent.class).getRefData();
		assertEquals("NIFTY-40002", reply.getSymbol());
		assertEquals(75, reply.getLotSize());
		// An unknown symbol still gets a reply carrying that symbol, with a null lot size.
		reply = ask(new StaticDataRequestEvent("NOPE-1", null, null), StaticDataReplyEvent.class).getRefData();
		assertEquals("NOPE-1", reply.getSymbol());
		assertNull(reply.get(Integer.class, RefDataField.LOT_SIZE.value()));
	}

	@Test
	void riskPropertiesComeFromTheContractElseTheSecurity() throws Exception {
		// Token 35002 is a contract, so the reply lists contracts; 11536 is only a security, so
		// contracts stay null and securities are filled.
		InstrumentRiskPropertiesReplyEvent reply = riskProperties(35002);
		assertTrue(reply.isStatus());
		assertEquals(2170000.0, reply.getContracts().get(0).getLowPriceRange());
		reply = riskProperties(11536);
		assertTrue(reply.isStatus());
		assertNull(reply.getContracts());
		assertEquals("3082.50-3767.50", reply.getSecurities().get(0).getCreditRating());
		reply = riskProperties(7);
		assertFalse(reply.isStatus());
		assertEquals("No instrument found with token 7", reply.getMessage());
	}

	static InstrumentRiskPropertiesReplyEvent riskProperties(int token) throws Exception {
		InstrumentRiskPropertiesRequestEvent request = new InstrumentRiskPropertiesRequestEvent(null, null);
		// The token goes in as a string under the TOKEN key.
		request.setSearchParameters(Map.of(RefDataField.TOKEN.value(), String.valueOf(token)));
		return ask(request, InstrumentRiskPropertiesReplyEvent.class);
	}

	@Test
	void updateStoresTheChangesAndShowsThemInReferenceData() throws Exception {
		pm.persistContract(contract(99004, true));
		pm.persistSecurity(security(99005, "EQ", true));
		// The change lands both in the stored contract and in the manager's reference data for the
		// same token.
		assertTrue(update(99004, RefDataField.MARGIN_PERCENT, "12.5", RefDataField.SYMBOL_BANNED, "true").isStatus());
		Contract contract = pm.searchContractByToken(99004).get(0);
		assertEquals(12.5, contract.getMarginPercent());
		assertTrue(contract.isSymbolBanned());
		RefData updated = refData.getRefData("ZZTEST-99004");
		assertEquals(12.5, updated.get(double.class, RefDataField.MARGIN_PERCENT.value()));
		assertTrue(updated.get(boolean.class, RefDataField.SYMBOL_BANNED.value()));
		// disabled, the contract leaves the reference data as it does at the next start
		assertTrue(update(99004, RefDataField.ENABLED, "false", RefDataField.MARGIN_PERCENT, "10").isStatus());
		// Lookups by symbol and by token both come back null.
		assertNull(refData.getRefData("ZZTEST-99004"));
		assertNull(refData.getRefData(99004));

		InstrumentRiskPropertiesUpdateReplyEvent reply = update(99005, RefDataField.HIGHER_PRICE_LIMIT, "12000",
				RefDataField.MAX_BUY_QTY, "500");
		// A token found among securities gets the security message.
		assertEquals("Security Risk Properties Update Request Successful", reply.getMessage());
		Security security = pm.searchSecurityByToken(99005).get(0);
		// The stored credit rating's upper part changes while its lower part "90.00" stays.
		assertEquals("90.00-120.0", security.getCreditRating());
		assertEquals(500.0, security.getMaxBuyQty());
		assertEquals(12000.0, refData.getRefData(99005).get(double.class, RefDataField.HIGHER_PRICE_LIMIT.value()));
		pm.persistSecurity(security(99006, "BE", true));
		assertTrue(update(99006, RefDataField.MAX_BUY_QTY, "5", RefDataField.MAX_SELL_QTY, "5").isStatus());
		// The BE security is updated in storage but, like at init, stays out of reference data.
		assertNull(refData.getRefData(99006));

		reply = update(8, RefDataField.MAX_BUY_QTY, "1", RefDataField.MAX_SELL_QTY, "1");
		assertFalse(reply.isStatus());
		assertEquals("Instrument Not Found", reply.getMessage());
	}

	/**
	 * Map.of throws on duplicate keys, so f1 and f2 must differ from each other and from TOKEN.
	 */
	static InstrumentRiskPropertiesUpdateReplyEvent update(int token, RefDataField f1, String v1, RefDataField f2, String v2)
			throws Exception {
		InstrumentRiskPropertiesUpdateRequestEvent request = new InstrumentRiskPropertiesUpdateRequestEvent(null, null);
		request.setModifiedProperties(Map.of(RefDataField.TOKEN.value(), String.valueOf(token), f1.value(), v1, f2.value(), v2));
		return ask(request, InstrumentRiskPropertiesUpdateReplyEvent.class);
	}
}
