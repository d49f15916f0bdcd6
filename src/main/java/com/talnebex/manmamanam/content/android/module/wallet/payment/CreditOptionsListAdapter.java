/*
 * Builds the purchase-credit list: a title row, one banner row per CreditCard, and a footer with a
 * custom-amount input and a voucher-code input. getItemViewType maps positions to view types,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills each
 * holder by its class. Choices are not returned to the caller. Instead, they are broadcast through
 * CallbackCenter as creditOptionSelected, customChargeEntered or voucherEntered, and each handler
 * first hides the soft keyboard. Each footer section is shown or hidden by its enabled flag.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.ctoast.CToast;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.CreditCard;
import com.talnebex.manmamanam.content.common.logger.Log;

import java.util.List;
import java.util.Locale;

public class CreditOptionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * View-type codes. Positions that match neither get the base class's default type and are
	 * built as card rows.
	 */
	private static final int FOOTER_CHARGE_VIEW=1;
	private static final int OPTION_TYPE_VIEW=2;
	private final String cardsTitle="کارت شارژ";
	private final String cardsDesc="برای خرید اعتبار یکی از مبالغ زیر را انتخاب نمایید.";
	private List<CreditCard> creditCards;
	private boolean codeChargeEnabled;
	private boolean directChargeEnabled;


	/**
	 * Inclusive bounds for a custom amount typed in the footer, also shown in the rejection
	 * message.
	 */
	public long minimumCustomCharge;
	public long maximumCustomCharge;


	public CreditOptionsListAdapter(List<CreditCard> creditCardList,boolean codeChargeEnabled, boolean directChargeEnabled,long minimumCustomCharge, long maximumCustomCharge)
	{
		this.creditCards =creditCardList;
		this.codeChargeEnabled=codeChargeEnabled;
		this.directChargeEnabled=directChargeEnabled;
		this.minimumCustomCharge=minimumCustomCharge;
		this.maximumCustomCharge=maximumCustomCharge;
	}

	/**
	 * Counts the cards plus a title row, plus a footer when either charge section is enabled. For
	 * example, 4 cards with a footer give 6 rows: title at 0, cards at 1 to 4 and footer at 5.
	 * With no cards, the count is 1 (footer only) or 0.
	 */
	@Override
	public int getItemCount()
	{
		if (!codeChargeEnabled && !directChargeEnabled)
		{
			return (creditCards == null || creditCards.size() == 0) ? 0 : (creditCards.size() + 1);
		}else
			{
			return (creditCards == null || creditCards.size() == 0) ? 1 : (creditCards.size() + 2);
		}

	}

	/**
	 * With cards, position 0 is the title and size+1 is the footer. Without cards, position 0 is
	 * the footer. Reads creditCards directly, so the list must not be null here.
	 */
	@Override
	public int getItemViewType(int position) {
		if((!creditCards.isEmpty() && position==0))
		{
			return OPTION_TYPE_VIEW;
		}else if((!creditCards.isEmpty() && position==creditCards.size()+1) || (creditCards.isEmpty() && position==0) )
		{
			return FOOTER_CHARGE_VIEW;
		}
		return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
	{
		if  (viewHolder instanceof CreditOptionSimpleHolder)
		{
			MediaController mediaController = MediaController.getInstance();
			CreditOptionSimpleHolder vh = (CreditOptionSimpleHolder) viewHolder;
			// Subtracts 1 because the title occupies position 0.
			final CreditCard creditCard = creditCards.get(position-1);
			mediaController.loadImage(vh.coverView, creditCard.Banner);

			vh.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Sends the tapped card to observers, then hides the keyboard that the footer
					// inputs may have opened.
					CallbackCenter.getInstance().notifyObservers(CallbackCenter.creditOptionSelected, creditCard, false);
					/*
					 * now we have to hide keyboard.
					 */

					Context context = v.getContext();
					if (context != null)
					{
						InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
					}
				}

			});
		}
		else if (viewHolder instanceof FooterChargeHolder)
		{
			final FooterChargeHolder vh = (FooterChargeHolder) viewHolder;
			// Each bind of the footer clears focus and text, so a recycled footer never shows
			// earlier input.
			if (directChargeEnabled)
			{
				vh.directChargeInput.clearFocus();
				vh.directChargeInput.setText(null);
				vh.directChargeLayout.setVisibility(View.VISIBLE);
				vh.directChargeSendBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String code = String.valueOf(vh.directChargeInput.getText());

						if (!code.isEmpty())
						{
								Log.e("click direct code", code);

							/*
							 * Now we have to hide keyboard.
							 */

							Context context = v.getContext();
							if (context != null)
							{
								InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
							}
						}
					}
				});
				vh.directChargeSendBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try {
							// Empty or non-numeric text, or a number beyond the long range, throws
							// NumberFormatException and shows the "enter a number" toast.
							long amount = Long.valueOf( vh.directChargeInput.getText().toString());
							// Both bounds are inclusive. For example, with a minimum of 1000 and a
							// maximum of 500000, 1000 is accepted and 999 shows the range message.
							if ( amount >= minimumCustomCharge && amount <= maximumCustomCharge ) {
								vh.directChargeInput.clearFocus();
								// The input is cleared and the keyboard hidden before observers
								// get the amount.
								vh.directChargeInput.setText(null);
								/*
								 * Now we have to hide keyboard.
								 */

								Context context = v.getContext();
								if (context != null)
								{
									InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
								}
								CallbackCenter.getInstance().notifyObservers(CallbackCenter.customChargeEntered, amount);
							} else {
								// Locale.US keeps the bounds in ASCII digits inside the message.
								String msg = String.format(Locale.US, "مقدار ورودی نباید از %d کمتر و از %d بیشتر باشد.",minimumCustomCharge, maximumCustomCharge);
								CToast.makeText(vh.directChargeSendBtn.getContext(),msg,Toast.LENGTH_LONG).show();
							}
						}
						catch (NumberFormatException exception){
							Toast.makeText(vh.directChargeSendBtn.getContext(),"لطفا مقدار عددی وارد نمایید!",Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Leaving the amount field also hides the keyboard.
				vh.directChargeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{

						Context context = v.getContext();
						if(!hasFocus) {
							if (context != null) {
								InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
							}
						}


					}
				});
			}
			else
			{
				vh.directChargeLayout.setVisibility(View.GONE);
			}
			if (codeChargeEnabled)
			{
				vh.codeChargeLayout.setVisibility(View.VISIBLE);
				vh.codeChargeInput.clearFocus();
				vh.codeChargeInput.setText(null);
				vh.codeChargeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String voucher = vh.codeChargeInput.getText().toString();
						// Only fully empty text is rejected. The voucher is not trimmed, so spaces
						// count as input.
						if (voucher.isEmpty())
							Toast.makeText(vh.codeChargeBtn.getContext(), "لطفا کد شارژ خود را به دقت وارد نمایید!", Toast.LENGTH_SHORT).show();
						else
						{
							Context context = v.getContext();
							if (context != null) {
								InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
							}
							// Observers get the voucher text exactly as typed.
							CallbackCenter.getInstance().notifyObservers(CallbackCenter.voucherEntered, voucher);

						}
					}
				});
				vh.codeChargeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{

						Context context = v.getContext();
						if(!hasFocus) {
							if (context != null) {
								InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // this function call is required in order to hide soft keyboard.
							}
						}


					}
				});
			}
			else
			{
				vh.codeChargeLayout.setVisibility(View.GONE);
			}
		}else if (viewHolder instanceof  OptionTitleViewHolder){
			OptionTitleViewHolder vh= (OptionTitleViewHolder) viewHolder;
			vh.title.setText(cardsTitle);
			vh.desc.setText(cardsDesc);
		}
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		RecyclerView.ViewHolder holder;
		// Each view type gets its own layout, and the final branch builds card rows.
		if (viewType == FOOTER_CHARGE_VIEW)
		{
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_charge_layout, viewGroup, false);
			holder = new FooterChargeHolder(itemView);
		}
		 else if (viewType==OPTION_TYPE_VIEW)
		{
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.simple_title_item, viewGroup, false);
			holder = new OptionTitleViewHolder(itemView);
		}
		else
		{
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.credit_charge_option_item, viewGroup, false);
			holder = new CreditOptionSimpleHolder(itemView);
		}
		return holder;
	}



	private static class CreditOptionSimpleHolder extends RecyclerView.ViewHolder
	{
		ImageView coverView;
		private CreditOptionSimpleHolder(View itemView)
		{
			super(itemView);
			coverView = (ImageView) itemView.findViewById(R.id.coverView);
		}
	}

	private class OptionTitleViewHolder extends RecyclerView.ViewHolder{
		TextView title;
		TextView desc;
		private OptionTitleViewHolder(View itemView)
		{
			super(itemView);
			title= (TextView) itemView.findViewById(R.id.title);
			desc= (TextView) itemView.findViewById(R.id.desc);
		}
	}


	/**
	 * Holds both footer sections, and onBindViewHolder shows each one only when its flag is
	 * enabled.
	 */
	private class FooterChargeHolder extends RecyclerView.ViewHolder
	{
		private View directChargeLayout;
		private EditText directChargeInput;
		private View directChargeSendBtn;
		private View codeChargeLayout;
		private EditText codeChargeInput;
		private View codeChargeBtn;

		private FooterChargeHolder(View itemView)
		{
			super(itemView);
			directChargeLayout = itemView.findViewById(R.id.directChargeLayout);
			directChargeInput = (EditText) itemView.findViewById(R.id.directChargeInput);
			directChargeSendBtn = itemView.findViewById(R.id.directChargeSendBtn);
			codeChargeLayout = itemView.findViewById(R.id.codeChargeLayout);
			codeChargeInput = (EditText) itemView.findViewById(R.id.codeChargeInput);
			codeChargeBtn = itemView.findViewById(R.id.codeChargeBtn);
		}

	}

}
