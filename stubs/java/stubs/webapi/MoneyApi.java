/*
 * Part of the web API replacement (WebApiServer): the accounts' money. Keeps each user's balance and
 * answers /balance.ashx, /pl.ashx (calling plans bought from the balance), /did.ashx (virtual
 * numbers bought from the balance), /rates.ashx, the JSON-RPC calls MobileTopUp.Lookup/Do and
 * BalanceTransfer.Do (posted to the provisioning base, their URL being empty), the online shop's SOAP call
 * GetAutoChargeAmounts and the call-through access numbers (/access_ani.xml). Written for this
 * project from the app's requests and the replies it parses.
 */
package stubs.webapi;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyApi {

	/** reply codes of the plans and numbers calls */
	static final String NOT_ENOUGH_MONEY = "402";
	static final String NOT_AVAILABLE = "403";
	static final String NOT_FOUND = "404";

	private static final String CURRENCY = "USD";

	/** id, name, description, days per period, period cost, startup cost, available */
	private static final Object[][] PLANS = {
			{ 1, "World 100", "100 minutes to landlines in 40 countries", 30, "5.00", "0.00", true },
			{ 2, "Europe 300", "300 minutes to mobiles in Europe", 30, "12.00", "1.00", true },
			{ 3, "USA unlimited", "Calls to the USA without limit", 30, "20.00", "0.00", false } };

	/** country code, country, price of a number per month */
	private static final String[][] DID_COUNTRIES = { { "44", "United Kingdom", "2.00" }, { "1", "United States", "1.50" },
			{ "48", "Poland", "2.50" } };

	/** country code, ISO code, prefix, destination, call rate, SMS rate */
	private static final String[][] RATES = { { "44", "GB", "44", "United Kingdom", "0.02", "0.05" },
			{ "44", "GB", "447", "United Kingdom Mobile", "0.08", "0.05" }, { "1", "US", "1", "United States", "0.01", "0.03" },
			{ "48", "PL", "48", "Poland", "0.02", "0.06" }, { "48", "PL", "485", "Poland Mobile", "0.05", "0.06" } };

	/** top-up products: id, price to the user in USD, amount received, its currency */
	private static final String[][] TOP_UP_PRODUCTS = { { "tu5", "5.00", "4.00", "GBP" }, { "tu10", "10.00", "8.00", "GBP" } };

	/** call-through access numbers: country, number, whether it asks for the caller's PIN */
	private static final Object[][] ACCESS_NUMBERS = { { "United Kingdom", "442035550100", true }, { "Poland", "48225550100", false } };

	/** amounts offered by the online shop */
	private static final int[] CHARGE_AMOUNTS = { 5, 10, 20, 50 };

	private final WebApiServer mServer;
	private final Map<String, BigDecimal> mBalances = new HashMap<String, BigDecimal>();
	private final Map<String, Map<Integer, LocalDate>> mPlans = new HashMap<String, Map<Integer, LocalDate>>();
	private final Map<String, Map<String, LocalDate>> mDids = new HashMap<String, Map<String, LocalDate>>();
	private int mNextNumber = 1000;

	MoneyApi(WebApiServer server) {
		mServer = server;
	}

	/**
	 * The account of the Basic header: its password, or (the reseller calls) the SHA-1 of it in hex;
	 * 401 without one.
	 */
	String login(WebApiServer.Request r) throws Exception {
		String header = r.headers.get("authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			WebApiServer.Account account = mServer.accounts.get(pair[0]);
			if (account != null && pair.length == 2) {
				StringBuilder sha1 = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(account.password.getBytes(StandardCharsets.UTF_8))) {
					sha1.append(String.format("%02x", b));
				}
				if (pair[1].equals(account.password) || pair[1].equals(sha1.toString())) {
					return account.login;
				}
			}
		}
		throw new WebApiServer.HttpError(401);
	}

	/** the tests' and the top-up page's way to put money on an account */
	public synchronized void credit(String login, String amount) {
		mBalances.put(login, balance(login).add(new BigDecimal(amount)));
	}

	public synchronized BigDecimal balance(String login) {
		BigDecimal balance = mBalances.get(login);
		return balance == null ? BigDecimal.ZERO.setScale(2) : balance;
	}

	private synchronized boolean pay(String login, BigDecimal amount) {
		if (balance(login).compareTo(amount) < 0) {
			return false;
		}
		mBalances.put(login, balance(login).subtract(amount));
		return true;
	}

	/** /balance.ashx: {"balance":12.5,"currency":"USD","bonus":[]} */
	String balance(WebApiServer.Request r) throws Exception {
		String login = login(r);
		return new JSONObject().put("balance", balance(login)).put("currency", CURRENCY).put("bonus", new JSONArray()).toString();
	}

	/** /pl.ashx: m=getPlans|getPlan|buyPlan|cancelPlan, pm={"id":n} */
	String plans(WebApiServer.Request r) throws Exception {
		String login = login(r);
		String method = r.param("m");
		if ("getPlans".equals(method)) {
			JSONArray all = new JSONArray();
			for (Object[] plan : PLANS) {
				all.put(plan(login, plan));
			}
			return all.toString();
		}
		Object[] plan = null;
		int id = new JSONObject(r.param("pm")).getInt("id");
		for (Object[] p : PLANS) {
			if (p[0].equals(id)) {
				plan = p;
			}
		}
		if (plan == null) {
			return NOT_FOUND;
		}
		Map<Integer, LocalDate> active = userPlans(login);
		LocalDate expiry = active.get(id);
		if ("buyPlan".equals(method)) {
			if (!(Boolean) plan[6]) {
				return NOT_AVAILABLE;
			}
			BigDecimal price = new BigDecimal((String) plan[4]);
			if (expiry == null) {
				price = price.add(new BigDecimal((String) plan[5]));
			}
			if (!pay(login, price)) {
				return NOT_ENOUGH_MONEY;
			}
			active.put(id, (expiry == null ? LocalDate.now() : expiry).plusDays((Integer) plan[3]));
		} else if ("cancelPlan".equals(method)) {
			if (expiry == null) {
				return NOT_FOUND;
			}
			active.remove(id);
		}
		return plan(login, plan).toString();
	}

	private Map<Integer, LocalDate> userPlans(String login) {
		if (!mPlans.containsKey(login)) {
			mPlans.put(login, new HashMap<Integer, LocalDate>());
		}
		return mPlans.get(login);
	}

	private JSONObject plan(String login, Object[] plan) throws JSONException {
		LocalDate expiry = userPlans(login).get(plan[0]);
		return new JSONObject().put("id", plan[0]).put("n", plan[1]).put("ds", plan[2]).put("pr", true).put("pn", plan[3])
				.put("pc", Double.parseDouble((String) plan[4])).put("sc", Double.parseDouble((String) plan[5]))
				.put("a", expiry != null).put("av", plan[6]).put("ex", expiry == null ? "" : expiry.toString())
				.put("dl", expiry == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), expiry));
	}

	/** /did.ashx: m=getCountries|getDids|buyDid (pm={"cc","m"})|removeDid (pm={"n"}) */
	String dids(WebApiServer.Request r) throws Exception {
		String login = login(r);
		String method = r.param("m");
		String pm = r.param("pm");
		if (!mDids.containsKey(login)) {
			mDids.put(login, new LinkedHashMap<String, LocalDate>());
		}
		Map<String, LocalDate> numbers = mDids.get(login);
		JSONArray list = new JSONArray();
		if ("getCountries".equals(method)) {
			for (String[] country : DID_COUNTRIES) {
				list.put(new JSONObject().put("cc", country[0]).put("n", country[1]).put("p", Double.parseDouble(country[2])));
			}
			return list.toString();
		} else if ("getDids".equals(method)) {
			for (Map.Entry<String, LocalDate> number : numbers.entrySet()) {
				list.put(new JSONObject().put("n", number.getKey()).put("ex", number.getValue().toString()));
			}
			return list.toString();
		} else if ("buyDid".equals(method)) {
			JSONObject params = new JSONObject(pm);
			for (String[] country : DID_COUNTRIES) {
				if (country[0].equals(params.getString("cc"))) {
					int months = params.getInt("m");
					if (!pay(login, new BigDecimal(country[2]).multiply(new BigDecimal(months)))) {
						return NOT_ENOUGH_MONEY;
					}
					String number = "+" + country[0] + "555" + (mNextNumber++);
					LocalDate expiry = LocalDate.now().plusMonths(months);
					numbers.put(number, expiry);
					return new JSONObject().put("n", number).put("ex", expiry.toString()).toString();
				}
			}
		} else if ("removeDid".equals(method) && numbers.remove(new JSONObject(pm).getString("n")) != null) {
			return "200";
		}
		return NOT_FOUND;
	}

	/** /rates.ashx: with n (a number, "int" in front) the rate of its longest prefix, else all rates */
	String rates(WebApiServer.Request r) throws JSONException {
		String number = r.param("n");
		if (number.isEmpty()) {
			JSONArray all = new JSONArray();
			for (String[] rate : RATES) {
				all.put(new JSONObject().put("cc", rate[0]).put("iso", rate[1]).put("prefix", rate[2]).put("dest", rate[3])
						.put("call", rate[4]).put("sms", rate[5]));
			}
			return all.toString();
		}
		String[] best = rate(number.replaceAll("\\D", ""));
		return best == null ? NOT_FOUND : new JSONObject().put("p", number.replaceFirst("^int", "")).put("r", best[4]).put("s", best[5]).toString();
	}

	/** the rate of the number's (digits only) longest prefix; null when no prefix fits */
	private static String[] rate(String digits) {
		String[] best = null;
		for (String[] rate : RATES) {
			if (digits.startsWith(rate[2]) && (best == null || rate[2].length() > best[2].length())) {
				best = rate;
			}
		}
		return best;
	}

	/** JSON-RPC of the mobile top-up API (MobileTopUp.Lookup, MobileTopUp.Do) and of BalanceTransfer.Do */
	String jsonRpc(WebApiServer.Request r) throws Exception {
		if (!r.body.contains("\"method\"")) {
			throw new WebApiServer.HttpError(404);
		}
		String login = login(r);
		JSONObject call = new JSONObject(r.body);
		JSONObject params = call.getJSONObject("params");
		JSONObject reply = new JSONObject().put("id", call.opt("id"));
		String method = call.getString("method");
		if ("MobileTopUp.Lookup".equals(method)) {
			String digits = params.getString("number").replaceAll("\\D", "");
			String[] rate = rate(digits);
			if (rate == null) {
				return error(reply, -2, "No country for +" + digits);
			}
			JSONArray amounts = new JSONArray();
			for (String[] product : TOP_UP_PRODUCTS) {
				amounts.put(new JSONObject().put("productId", product[0]).put("endUserAmount", Double.parseDouble(product[1]))
						.put("endUserCurrency", CURRENCY).put("productAmount", Double.parseDouble(product[2]))
						.put("productCurrency", product[3]));
			}
			// the country's own rate is the one whose prefix is its country code
			return reply.put("result", new JSONObject().put("phoneNumber", "+" + digits)
					.put("operatorId", "1").put("countryName", rate(rate[0])[3]).put("amounts", amounts)).toString();
		} else if ("MobileTopUp.Do".equals(method)) {
			for (String[] product : TOP_UP_PRODUCTS) {
				if (product[0].equals(params.getString("productId"))) {
					return reply.put("result", pay(login, new BigDecimal(product[1]))).toString();
				}
			}
			return reply.put("result", false).toString();
		} else if ("BalanceTransfer.Do".equals(method)) {
			String target = params.getString("targetLogin");
			BigDecimal amount = new BigDecimal(params.getString("amount"));
			if (!mServer.accounts.containsKey(target)) {
				return error(reply, -2, "No user " + target);
			}
			if (!pay(login, amount)) {
				return error(reply, -4, "Balance too small");
			}
			credit(target, amount.toPlainString());
			return reply.put("result", true).toString();
		}
		return error(reply, -10, "Unknown method");
	}

	private static String error(JSONObject reply, int code, String message) throws JSONException {
		return reply.put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	/** the online shop's SOAP service: GetAutoChargeAmounts gives the amounts as attributes */
	String soap(WebApiServer.Request r) {
		if (!Pattern.compile("<(?:\\w+:)?GetAutoChargeAmounts\\b").matcher(r.body).find()) {
			throw new WebApiServer.HttpError(500);
		}
		StringBuilder items = new StringBuilder();
		for (int amount : CHARGE_AMOUNTS) {
			items.append(String.format("<ChargeAmount Amount=\"%d\" Description=\"%d %s\" />", amount, amount, CURRENCY));
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap:Body><GetAutoChargeAmountsResponse xmlns=\"http://www.jalvatra.com/\"><GetAutoChargeAmountsResult>" + items
				+ "</GetAutoChargeAmountsResult></GetAutoChargeAmountsResponse></soap:Body></soap:Envelope>";
	}

	/** the call-through access numbers; PIN marks those that ask for the caller's PIN */
	String accessNumbers(WebApiServer.Request r) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><AccessNumbers>");
		for (Object[] access : ACCESS_NUMBERS) {
			xml.append("<AccessNumber><Country>").append(access[0]).append("</Country><Number>").append(access[1])
					.append("</Number>").append((Boolean) access[2] ? "<PIN>PIN</PIN>" : "").append("</AccessNumber>");
		}
		return xml.append("</AccessNumbers>").toString();
	}
}
