/*
 * Stand-in for webcurve.common.BaseOrder of the outside webcurve exchange simulator (no registry
 * serves it): only what DataManTBTTickLoader and the Exchange stand-in use.
 */
package webcurve.common;

public class BaseOrder {

	public enum SIDE {
		BID, ASK
	}

	private final String symbol;
	private final SIDE side;
	private final double price;
	private int quantity;

	public BaseOrder(String symbol, SIDE side, int quantity, double price) {
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
	}

	public String getSymbol() {
		return symbol;
	}

	public SIDE getSide() {
		return side;
	}

	public double getPrice() {
		return price;
	}

	/** Quantity still open. */
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	@Override
	public String toString() {
		return symbol + " " + side + " " + quantity + "@" + price;
	}
}
