package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

/**
 * Keeps the user's balance: check asks the server for it, listeners hear the result.
 */
public interface IBalanceHandler {

	enum OnAction {
		REFRESH
	}

	interface IBalanceListener {
		void onError();

		void onBalance(Balance balance);

		void onBonus(CopyOnWriteArrayList<BonusItem> items);
	}

	void check(Context context, OnAction action);

	Balance getCurrentBalance();

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);
}
