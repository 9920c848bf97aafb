/*
 * Exposes in-app billing to Lua: the function registered on load returns a module table whose
 * entries wrap a billing processor. Calling init first is required, because it stores the Lua
 * listener, reads the license key from the config module and creates the processor that every
 * other entry uses. Store calls run on a background thread, and their results are passed back to
 * the Lua runtime with dispatchTask. There they reach the listener as storeTransaction events, or
 * reach a per-call callback for product listings. Activity results are forwarded to the processor,
 * and onDestroy releases it.
 */
package plugin.tpngoogleiap;

import android.content.Intent;
import android.os.AsyncTask;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.List;

public class LuaLoader implements JavaFunction, TPNActivityListener,
		BillingProcessor.IBillingHandler {

	/**
	 * Created in init and used by every store entry; it is null before init and after onDestroy.
	 */
	private BillingProcessor billingProcessor;
	/**
	 * Receives each storeTransaction event from consumption, restore, purchase and billing-error
	 * callbacks.
	 */
	private LuaValueProxy moduleListener;

	// Queries listing details in batches of at most 20 product ids
	private List<SkuDetails> buildListingDetails(
			final ArrayList<String> productList) {
		List<SkuDetails> productDetails = new ArrayList<SkuDetails>();
		int skip = 0;
		final ArrayList<String> details = new ArrayList<String>();
		List<SkuDetails> listings = null;

		while (skip < productList.size()) {
			details.clear();
			// With 45 ids this gives batches of 20, 20 and 5, and the loop ends when skip reaches
			// 45.
			final int count = (productList.size() - skip) > 20 ? 20
					: (productList.size() - skip);

			details.addAll(productList.subList(skip, skip + count));
			// Each batch is queried as one-time products and again as subscriptions, so the result
			// can hold both kinds; a null answer adds nothing.
			listings = billingProcessor.getPurchaseListingDetails(details);
			if (listings != null) {
				productDetails.addAll(listings);
			}

			listings = billingProcessor.getSubscriptionListingDetails(details);
			if (listings != null) {
				productDetails.addAll(listings);
			}

			skip += count;
		}

		return productDetails;
	}

	private int consumePurchase(final LuaState L) {
		final String purchase = L.checkString(1);

		// If consumption fails, no event is sent, so Lua hears only about success.
		AsyncTask.execute(new Runnable() {
			public void run() {
				final boolean consume = billingProcessor
						.consumePurchase(purchase);

				if (consume) {
					// The Lua callback must run on the runtime thread, so the event is built
					// inside a dispatched task.
					TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
						public void executeUsing(final TPNRuntime runtime) {
							final LuaState L = runtime.getLuaState();
							L.pushJavaObject(moduleListener);
							L.newTable();
							L.pushString("storeTransaction");
							L.setField(-2, "name");
							L.newTable();
							L.pushString("consumed");
							L.setField(-2, "state");
							L.setField(-2, "transaction");
							// Calls the listener with one event table, { name =
							// "storeTransaction", transaction = { state = "consumed" } }, and
							// keeps no results.
							L.call(1, 0);
						}
					});
				}
			}
		});

		return 0;
	}

	private int init(final LuaState L) {
		// Set variable
		moduleListener = L.getProxy(1);

		// Get licence key
		L.getGlobal("require");
		// The config module is loaded only so that it defines the global application table read
		// next.
		L.pushString("config");
		L.call(1, 0);
		L.getGlobal("application");
		L.getField(-1, "license");
		L.getField(-1, "google");
		L.getField(-1, "key");
		final String licenseKey = L.toString(-1);
		// Pops the application, license, google and key values pushed by the four lookups, which
		// restores the stack.
		L.pop(4);

		// The class registers itself so that activity results reach the processor and onDestroy
		// can release it.
		TPNEnvironment.registerActivityListeners(this);
		billingProcessor = new BillingProcessor(TPNEnvironment.getActivity(),
				licenseKey, this);

		return 0;
	}

	private int loadProducts(LuaState L) {
		final ArrayList<String> productList = LuaTools.checkArray(L, 1,
				String.class);

		// The callback is taken as a proxy now because the Lua stack of this call is gone by the
		// time the background work ends.
		final LuaValueProxy callback = L.getProxy(2);

		AsyncTask.execute(new Runnable() {
			public void run() {
				final List<SkuDetails> skuDetailsList = buildListingDetails(productList);

				TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
					public void executeUsing(final TPNRuntime runtime) {
						final LuaState L = runtime.getLuaState();

						L.pushJavaObject(callback);
						L.newTable();
						pushSkuDetails(L, skuDetailsList);
						L.setField(-2, "products");
						// The callback gets one table whose products field is the array built by
						// pushSkuDetails.
						L.call(1, 0);
					}
				});
			}
		});

		return 0;
	}

	private int purchase(LuaState L) {
		final String purchase = L.checkString(1);

		AsyncTask.execute(new Runnable() {
			public void run() {
				// The outcome arrives later through onProductPurchased or onBillingError.
				billingProcessor.purchase(TPNEnvironment.getActivity(),
						purchase);
			}
		});

		return 0;
	}

	private int purchaseSubscription(LuaState L) {
		final String purchase = L.checkString(1);

		AsyncTask.execute(new Runnable() {
			public void run() {
				billingProcessor.subscribe(TPNEnvironment.getActivity(),
						purchase);
			}
		});

		return 0;
	}

	private void pushSkuDetails(final LuaState L,
			final List<SkuDetails> detailsList) {
		// Leaves exactly one array table on the stack; a null or empty list yields an empty table.
		L.newTable();

		if (detailsList != null) {
			int index = 1;
			for (SkuDetails details : detailsList) {
				L.newTable();
				L.pushJavaObject(details.title);
				L.setField(-2, "title");
				L.pushJavaObject(details.description);
				L.setField(-2, "description");
				L.pushJavaObject(details.priceValue);
				L.setField(-2, "price");
				L.pushJavaObject(details.priceText);
				L.setField(-2, "localizedPrice");
				L.pushJavaObject(details.productId);
				L.setField(-2, "productIdentifier");
				L.pushJavaObject(details.priceLong);
				L.setField(-2, "priceAmountMicros");
				L.pushJavaObject(details.currency);
				L.setField(-2, "priceCurrencyCode");
				// Pops the product table into the array at the next 1-based index.
				L.rawSet(-2, index++);
			}
		}
	}

	private void pushTransactionDetails(final LuaState L,
			final TransactionDetails details) {
		L.newTable();
		// Add fields
		final PurchaseInfo.ResponseData data = details.purchaseInfo.parseResponseData();

		L.pushString(data.orderId);
		L.setField(-2, "identifier");
		L.pushString(data.packageName);
		L.setField(-2, "packageName");
		L.pushString(data.productId);
		L.setField(-2, "productIdentifier");
		// The date field is left out when the purchase time is missing.
		if (data.purchaseTime != null) {
			L.pushNumber(data.purchaseTime.getTime());
			L.setField(-2, "date");
		}
		// Purchase states other than the three mapped ones are reported as "unknown".
		String state = "unknown";
		switch (data.purchaseState) {
		case PurchasedSuccessfully:
			state = "purchased";
			break;
		case Canceled:
			state = "cancelled";
			break;
		case Refunded:
			state = "refunded";
			break;
		default:
			break;
		}
		L.pushString(state);
		L.setField(-2, "state");
		L.pushJavaObject(data.purchaseToken);
		L.setField(-2, "token");
		// The raw response JSON is exposed under both originalJson and receipt.
		L.pushJavaObject(details.purchaseInfo.responseData);
		L.setField(-2, "originalJson");
		L.pushJavaObject(details.purchaseInfo.responseData);
		L.setField(-2, "receipt");
		L.pushJavaObject(details.purchaseInfo.signature);
		L.setField(-2, "signature");
	}

	private int restore(LuaState L) {
		AsyncTask.execute(new Runnable() {
			public void run() {
				// Owned purchases are refreshed from the store before listing, so the list
				// reflects its current state.
				billingProcessor.loadOwnedPurchasesFromGoogle();

				final ArrayList<TransactionDetails> transactionDetailsList = new ArrayList<TransactionDetails>();

				List<String> products = billingProcessor.listOwnedProducts();

				// Owned products without transaction details are skipped.
				for (String product : products) {
					TransactionDetails details = billingProcessor
							.getPurchaseTransactionDetails(product);
					if (details != null) {
						transactionDetailsList.add(details);
					}
				}

				TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
					public void executeUsing(final TPNRuntime runtime) {
						final LuaState L = runtime.getLuaState();

						// Sends one event per owned product; with none owned, the listener is
						// never called.
						for (TransactionDetails details : transactionDetailsList) {
							L.pushJavaObject(moduleListener);
							L.newTable();
							L.pushString("storeTransaction");
							L.setField(-2, "name");
							pushTransactionDetails(L, details);
							// Overwrites the state set by pushTransactionDetails, so every
							// restored transaction reads "restored".
							L.pushString("restored");
							L.setField(-2, "state");
							L.setField(-2, "transaction");
							L.call(1, 0);
						}
					}
				});
			}
		});

		return 0;
	}

	public int invoke(LuaState L) {
		// Argument 1 names the global module table that the functions are registered under.
		final String libName = L.checkString(1);

		L.register(libName, new NamedJavaFunction[] {
				new JF("init", new JavaFunction() {
					public int invoke(final LuaState L) {
						return init(L);
					}
				}), new JF("loadProducts", new JavaFunction() {
					public int invoke(final LuaState L) {
						return loadProducts(L);
					}
				}), new JF("purchase", new JavaFunction() {
					public int invoke(final LuaState L) {
						return purchase(L);
					}
				}),
				new JF("purchaseSubscription", new JavaFunction() {
					public int invoke(final LuaState L) {
						return purchaseSubscription(L);
					}
				}),
				new JF("consumePurchase", new JavaFunction() {
					public int invoke(final LuaState L) {
						return consumePurchase(L);
					}
				}), new JF("restore", new JavaFunction() {
					public int invoke(final LuaState L) {
						return restore(L);
					}
				}), new JF("finishTransaction", new JavaFunction() {
					public int invoke(final LuaState L) {
						// finishTransaction does nothing and returns no values to Lua.
						return 0;
					}
				}) });

		// Returning 1 hands the registered module table back as the result of loading it.
		return 1;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before init or after onDestroy there is no processor, and the result is ignored.
		if (billingProcessor != null) {
			billingProcessor.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void onBillingError(int errorCode, Throwable error) {
		final int finalErrorCode = errorCode;
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();

				L.pushJavaObject(moduleListener);

				L.newTable();

				L.pushString("storeTransaction");
				L.setField(-2, "name");

				L.newTable();

				L.pushString("failed");
				L.setField(-2, "state");

				L.pushNumber(finalErrorCode);
				L.setField(-2, "errorType");

				// For error code 3, the message is "An error has occurred during your purchase.
				// Code: 3".
				L.pushString("An error has occurred during your purchase. Code: "
						+ finalErrorCode);
				L.setField(-2, "errorString");

				L.setField(-2, "transaction");

				L.call(1, 0);
			}
		});
	}

	public void onBillingInitialized() {
	}

	public void onCreate() {
	}

	public void onDestroy() {
		if (billingProcessor != null) {
			billingProcessor.release();
		}

		// Clearing both fields makes later activity results skip forwarding.
		billingProcessor = null;

		moduleListener = null;
	}

	public void onPause() {
	}

	public void onProductPurchased(String productId,
			final TransactionDetails details) {
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();

				L.pushJavaObject(moduleListener);

				L.newTable();

				L.pushString("storeTransaction");
				L.setField(-2, "name");

				// The transaction state comes from the mapping in pushTransactionDetails, so a
				// successful purchase reads "purchased".
				pushTransactionDetails(L, details);

				L.setField(-2, "transaction");

				L.call(1, 0);
			}
		});
	}

	public void onPurchaseHistoryRestored() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

}
