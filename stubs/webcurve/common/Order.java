/*
 * Stand-in for webcurve.common.Order of the outside webcurve exchange simulator (no registry
 * serves it): an order with its type and who entered it, as Exchange.enterOrder takes it.
 */
package webcurve.common;

public class Order extends BaseOrder {

	public enum TYPE {
		LIMIT
	}

	private final TYPE type;
	private final String broker;
	private final String user;

	public Order(String symbol, TYPE type, SIDE side, int quantity, double price, String broker, String user) {
		super(symbol, side, quantity, price);
		this.type = type;
		this.broker = broker;
		this.user = user;
	}

	public TYPE getType() {
		return type;
	}

	public String getBroker() {
		return broker;
	}

	public String getUser() {
		return user;
	}
}
