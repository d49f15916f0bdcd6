/*
 * Shows a wallet's credit transactions as a paged list that is fetched in the background, using
 * the Id of the last received transaction as the cursor for the next page. onCreateView starts the
 * first load. Further pages come from an automatic load-on-demand behaviour, a swipe refresh
 * clears the list and starts over, and a retry button on the empty dialog asks for the first page
 * again. Every response goes through fillTransactionList, which merges new rows without
 * duplicates, moves the cursor and switches the spinner, empty text and retry dialog. The shared
 * lastId field also lets a response be dropped when a refresh has reset the cursor in the
 * meantime.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.service.WalletService;
import com.telerik.widget.list.LoadOnDemandBehavior;
import com.telerik.widget.list.RadListView;
import com.telerik.widget.list.SwipeRefreshBehavior;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryFragment extends StandardFragment
{
	public WalletService walletService = ApplicationContext.getInstance().getService(WalletService.class);

	private RadListView listView;
	private RotateLoading rotateLoading;
	private View emptyDialog;

	private TextView emptyText;
	/**
	 * Cursor for paging: the Id of the last transaction received so far, or -1 to ask for the
	 * first page.
	 */
	private long lastId;
	private long walletId;
	private TransactionHistoryAdapter adapter;
	private List<CreditTransaction> transactions;
	private LoadOnDemandBehavior loadOnDemandBehavior;
	private SwipeRefreshBehavior swipeRefreshBehavior;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_transaction_history, container, false);

		listView = (RadListView) rootView.findViewById(R.id.transactionHistoryList);
		rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
		emptyDialog = rootView.findViewById(R.id.emptyDialog);
		View emptyDialogBtn = rootView.findViewById(R.id.emptyDialogBtn);
		emptyText = (TextView) rootView.findViewById(R.id.emptyText);

		// The fragment must be created with an arguments Bundle; getLong yields 0 if "walletId" is
		// absent.
		walletId = getArguments().getLong("walletId");
		lastId = -1;
		rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});
		loadOnDemandBehavior = new LoadOnDemandBehavior();
		loadOnDemandBehavior.setMode(LoadOnDemandBehavior.LoadOnDemandMode.AUTOMATIC);
		loadOnDemandBehavior.addListener(new LoadOnDemandBehavior.LoadOnDemandListener()
		{
			@Override
			public void onLoadStarted()
			{
				// Reads the field lastId at this moment, so each page continues from the last row
				// of the previous one.
				loadTransactionHistory(walletId, lastId);
			}

			@Override
			public void onLoadFinished()
			{

			}
		});
		// Sets how close to the end of the list scrolling must get before onLoadStarted asks for
		// the next page.
		loadOnDemandBehavior.setMaxRemainingItems(10);
		listView.addBehavior(loadOnDemandBehavior);

		emptyDialogBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes -1 directly and leaves the field unchanged, so the result is applied only
				// if the field lastId is also -1 when it arrives.
				loadTransactionHistory(walletId, -1);
			}
		});
		swipeRefreshBehavior = new SwipeRefreshBehavior();
		swipeRefreshBehavior.addListener(new SwipeRefreshBehavior.SwipeRefreshListener()
		{
			@Override
			public void onRefreshRequested()
			{
				refreshList();
			}
		});
		listView.addBehavior(swipeRefreshBehavior);

		loadTransactionHistory(walletId, lastId);
		return rootView;
	}

	/**
	 * Runs only while the fragment is attached. If the list already exists, the cursor is reset
	 * and paging is paused until the first page decides it again. The rows are cleared and the
	 * adapter notified so old rows vanish before the reload.
	 */
	public void refreshList()
	{
		if (getActivity() != null && this.isAdded())
		{
			if (transactions != null)
			{
				lastId = -1;
				loadOnDemandBehavior.setEnabled(false);
				transactions.clear();
				adapter.notifyDataSetChanged();
			}
			loadTransactionHistory(walletId, lastId);
		}
	}

	/**
	 * A null page means the request failed, and the retry dialog appears only if nothing is shown
	 * yet. An empty page on an empty list shows the "no transactions" text instead.
	 */
	private void fillTransactionList(List<CreditTransaction> newTransactions)
	{
		if (newTransactions == null)
		{
			if(transactions == null || transactions.isEmpty()){
				emptyDialog.setVisibility(View.VISIBLE);
			}
		}else
		if (newTransactions.isEmpty() && (transactions == null || transactions.isEmpty()))
		{
			if (newTransactions.isEmpty())
			{
				loadOnDemandBehavior.setEnabled(false);
				emptyText.setVisibility(View.VISIBLE);
			}
		}
		if (rotateLoading != null)
		{
			rotateLoading.stop();
			rotateLoading.setVisibility(View.GONE);
		}
		swipeRefreshBehavior.endRefresh(true);
		// The adapter is built on the first response and shares the transactions list by
		// reference, so later add and clear calls change what it displays.
		if (listView.getAdapter() == null)
		{
			transactions = new ArrayList<>();
			adapter = new TransactionHistoryAdapter(transactions);
			listView.setAdapter(adapter);
		}
		adapter.notifyLoadingFinished();

		if (newTransactions != null)
		{
			// Paging stays on only for pages of at least 6 rows. For example, a page of 5 is taken
			// as the last one and stops further requests.
			if (newTransactions.size() < 6)
			{
				loadOnDemandBehavior.setEnabled(false);
			}else{
				loadOnDemandBehavior.setEnabled(true);
			}
			int size = newTransactions.size();
			if (!newTransactions.isEmpty())
			{
				// The cursor becomes the Id of the page's last row, which the next onLoadStarted
				// sends.
				lastId = newTransactions.get(size - 1).Id;
			}
			else
			{
				if(transactions.isEmpty())
					lastId = -1;
				loadOnDemandBehavior.setEnabled(false);
			}
			// Rows already present (by equals) are skipped and new ones are appended. For example,
			// 20 shown rows plus a page of 8 holding 2 repeats gives notifyItemRangeInserted(20,
			// 6).
			if(transactions != null && !newTransactions.isEmpty())
			{
				int addedCount = 0;
				boolean changed = false;
				int startIndex = transactions.size();
				for (CreditTransaction transaction : newTransactions)
				{
					if(!transactions.contains(transaction))
					{
						transactions.add(transaction);
						addedCount ++;
						changed = true;
					}
				}
					if(changed)
						adapter.notifyItemRangeInserted(startIndex,addedCount);

			}
			listView.getEmptyContent().setVisibility(View.GONE);
			rotateLoading.stop();
			rotateLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes walletId and lastId as values at call time. A later change to the fields does not
	 * affect a request already started, but its page is dropped unless it still continues from
	 * the current lastId (a refresh meanwhile reset it).
	 */
	private void loadTransactionHistory(final long walletId, final long lastId)
	{
		new CAsyncTask<Long, Void, List<CreditTransaction>>(){
			@Override
			protected void onPreExecute()
			{
				emptyText.setVisibility(View.GONE);
				emptyDialog.setVisibility(View.GONE);
				rotateLoading.start();
			}

			@Override
			protected List<CreditTransaction> doInBackground(Long... params)
			{
			return walletService.getTransactionHistory(walletId, lastId);
			}

			@Override
			protected void onPostExecute(List<CreditTransaction> newTransactions)
			{
				// Drops stale pages. For example, a request sent with lastId 42 is ignored if a
				// refresh has since set the field to -1.
				if (lastId == TransactionHistoryFragment.this.lastId)
					fillTransactionList(newTransactions);
			}
		}.execute();


	}
}
