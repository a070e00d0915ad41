package com.belremex.server.persistence;

import com.belremex.common.Clock;
import com.belremex.common.business.Execution;
import com.belremex.common.event.signal.WatchListEvent;
import com.belremex.common.staticdata.Bhavcopy;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.Security;
import com.belremex.common.util.IdGenerator;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.risk.RiskProperty;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores users, risk properties, executions, the watchlist, P&L and reference data through
 * Hibernate. Each call opens its own session; writes run in a transaction that is rolled back
 * and rethrown on failure, except the boolean ones, which log and return false.
 */
public class PersistenceManager extends TrimPersistenceManager {

	private static final Logger log = LoggerFactory.getLogger(PersistenceManager.class);

	/** a password set longer ago than this many days has expired */
	private int passwordExpiryDays = 90;

	private <T> T read(Function<Session, T> work) {
		Session session = sessionFactory.openSession();
		try {
			return work.apply(session);
		} finally {
			session.close();
		}
	}

	private void write(Consumer<Session> work) {
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			work.accept(session);
			tx.commit();
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	private boolean tryWrite(Consumer<Session> work) {
		try {
			write(work);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private <T> List<T> list(Class<T> type, String hql, Object... params) {
		return read(session -> {
			Query<T> query = session.createQuery(hql, type);
			for (int i = 0; i < params.length; i++)
				query.setParameter(i + 1, params[i]);
			return query.list();
		});
	}

	public void uninit() {
		log.info("closing session factory");
		sessionFactory.close();
	}

	/* ---------------- users ---------------- */

	public Login getClientPassword(String userId) {
		return read(session -> session.get(Login.class, userId));
	}

	public boolean isUserExists(String userId) {
		return getClientPassword(userId) != null;
	}

	public boolean isAdminUser(String userId) {
		Login login = getClientPassword(userId);
		return login != null && login.isAdmin();
	}

	/**
	 * The user belongs to this server (IdGenerator's system id); the password is stamped now.
	 */
	public void addUser(String userId, String password, boolean admin) {
		Login login = new Login(userId, password);
		login.setAdmin(admin);
		login.setServerId(IdGenerator.getInstance().getSystemId());
		login.setLastLoginTime(new Timestamp(Clock.getInstance().now().getTime()));
		write(session -> session.save(login));
	}

	public void changePassword(String userId, String password) {
		Login login = getClientPassword(userId);
		login.setPassword(password);
		login.setLastLoginTime(new Timestamp(Clock.getInstance().now().getTime()));
		write(session -> session.update(login));
	}

	/**
	 * @return true when the password was last set more than passwordExpiryDays ago (or never)
	 */
	public boolean isPasswordExpired(String userId) {
		Timestamp set = getClientPassword(userId).getLastLoginTime();
		long limit = Clock.getInstance().now().getTime() - TimeUnit.DAYS.toMillis(passwordExpiryDays);
		return set == null || set.getTime() < limit;
	}

	/* ---------------- risk properties ---------------- */

	/** @return this server's risk properties */
	public List<RiskProperty> recoverRiskProperties() {
		return list(RiskProperty.class, "from RiskProperty where serverId = ?1", IdGenerator.getInstance().getSystemId());
	}

	/** @return the rows of that name of every server */
	public List<RiskProperty> getRiskPropertyAcrossServers(String name) {
		return list(RiskProperty.class, "from RiskProperty where name = ?1", name);
	}

	/**
	 * @return this server's row of that name, or a new unsaved one when none is stored
	 */
	public RiskProperty getRiskProperty(String name) {
		List<RiskProperty> rows = list(RiskProperty.class, "from RiskProperty where name = ?1 and serverId = ?2",
				name, IdGenerator.getInstance().getSystemId());
		if (!rows.isEmpty())
			return rows.get(0);
		RiskProperty riskProperty = new RiskProperty();
		riskProperty.setName(name);
		riskProperty.setServerId(IdGenerator.getInstance().getSystemId());
		return riskProperty;
	}

	public void updateRiskProperty(RiskProperty riskProperty) {
		write(session -> session.saveOrUpdate(riskProperty));
	}

	/**
	 * Stores each name's new value as this server's row.
	 * @return this server's risk properties after the update
	 */
	public List<RiskProperty> updateRiskProperties(Map<String, String> properties) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			RiskProperty riskProperty = getRiskProperty(entry.getKey());
			riskProperty.setValue(entry.getValue());
			riskProperty.setTimeStamp(Clock.getInstance().now());
			updateRiskProperty(riskProperty);
		}
		return recoverRiskProperties();
	}

	/* ---------------- executions ---------------- */

	public boolean persistExecution(Execution execution) {
		return tryWrite(session -> session.save(execution));
	}

	/** @return every stored execution, oldest first */
	public List<Execution> recoverExecutions() {
		return list(Execution.class, "from Execution order by created");
	}

	/**
	 * Deletes the executions created before today, once brought forward into the watchlist.
	 */
	public void truncateBFExecutions() {
		Date today = TimeUtil.getOnlyDate(Clock.getInstance().now());
		write(session -> session.createQuery("delete from Execution where created < ?1").setParameter(1, today)
				.executeUpdate());
	}

	/* ---------------- watchlist ---------------- */

	public List<WatchList> retrieveWatchlistItem() {
		return list(WatchList.class, "from WatchList");
	}

	public List<WatchList> retrieveWatchlistItem(String symbol) {
		return list(WatchList.class, "from WatchList where symbol = ?1", symbol);
	}

	/** @return the whole stored watchlist */
	public List<WatchList> processWatchListEvent(WatchListEvent event) {
		return retrieveWatchlistItem();
	}

	public void updateWatchlist(WatchList watchlist) {
		write(session -> session.update(watchlist));
	}

	public void processAddSymbolToWatchListEvent(String symbol, String userId) {
		WatchList watchlist = new WatchList();
		watchlist.setSymbol(symbol);
		watchlist.setUserId(userId);
		write(session -> session.save(watchlist));
	}

	public void processRemoveSymbolFromWatchListEvent(String symbol) {
		write(session -> session.createQuery("delete from WatchList where symbol = ?1").setParameter(1, symbol)
				.executeUpdate());
	}

	/* ---------------- P&L ---------------- */

	/**
	 * Stores the P/L of the strategy on that date, replacing the one stored before.
	 */
	public void updatePnl(double pnl, String strategyId, Date date) {
		List<Pnl> rows = list(Pnl.class, "from Pnl where strategyId = ?1 and date = ?2", strategyId, date);
		Pnl row = rows.isEmpty() ? new Pnl() : rows.get(0);
		row.setStrategyId(strategyId);
		row.setDate(date);
		row.setPnl(pnl);
		write(session -> session.saveOrUpdate(row));
	}

	/** @return the P/L stored from fromDate to toDate, both included */
	public List<Pnl> getPnl(Date fromDate, Date toDate) {
		return list(Pnl.class, "from Pnl where date between ?1 and ?2 order by date", fromDate, toDate);
	}

	/* ---------------- reference data ---------------- */

	@Override
	public void persistContracts(List<Contract> contractList) {
		write(session -> contractList.forEach(session::merge));
	}

	@Override
	public void persistSecurities(List<Security> securityList) {
		write(session -> securityList.forEach(session::merge));
	}

	@Override
	public boolean persistContract(Contract contract) {
		return tryWrite(session -> session.merge(contract));
	}

	@Override
	public boolean persistSecurity(Security security) {
		return tryWrite(session -> session.merge(security));
	}

	@Override
	public boolean updateSecurities(List<Security> securityList) {
		return tryWrite(session -> securityList.forEach(session::update));
	}

	@Override
	public List<Contract> searchContractByToken(Integer token) {
		return list(Contract.class, "from Contract where token = ?1", token);
	}

	@Override
	public List<Security> searchSecurityByToken(Integer token) {
		return list(Security.class, "from Security where token = ?1", token);
	}

	@Override
	public List<Security> searchSecurityByOrderSymbol(String orderSymbol) {
		return list(Security.class, "from Security where orderSymbol = ?1", orderSymbol);
	}

	@Override
	public void persistBhav(List<Bhavcopy> bhavcopyList) {
		write(session -> bhavcopyList.forEach(session::save));
	}

	public void setPasswordExpiryDays(int passwordExpiryDays) {
		this.passwordExpiryDays = passwordExpiryDays;
	}
}
