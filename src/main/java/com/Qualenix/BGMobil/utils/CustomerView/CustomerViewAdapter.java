/*
 * Shows customers as a list of name buttons and passes a tapped customer to a callback. A master
 * copy of all customers is kept, and on each filter call the displayed list, which is the caller's
 * own list object refilled in place, is rebuilt from it. Customers with a code stay hidden until a
 * search exactly equals that code, and that unlock carries over to later searches.
 */
package com.Qualenix.BGMobil.utils.CustomerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.Qualenix.BGMobil.DataStorage.CustomerData;
import com.Qualenix.BGMobil.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomerViewAdapter extends BaseAdapter implements ICustomerSelectedCallback {
    Context mContext;
    LayoutInflater inflater;
    /**
     * These are the rows shown; because this is the list given to the constructor, filtering
     * rewrites the caller's list.
     */
    private List<CustomerData> customerDataList = null;
    /**
     * The master list of customers, from which the displayed list is rebuilt.
     */
    private ArrayList<CustomerData> allCustomerDataList;
    /**
     * Once filter sets this, it is never cleared, only replaced by another exactly matching code.
     */
    private String unlockCode;
    private String searchText;
    private ICustomerSelectedCallback callback;
    public CustomerViewAdapter(Context context, List<CustomerData> customerDataList,
                               ICustomerSelectedCallback callback) {
        mContext = context;
        this.customerDataList = customerDataList;
        inflater = LayoutInflater.from(mContext);
        this.allCustomerDataList = new ArrayList<>();
        this.allCustomerDataList.addAll(customerDataList);
        this.callback = callback;
        unlockCode = null;
        searchText = "";
    }

    public class ViewHolder {
        Button name;
    }

    @Override
    public int getCount() {
        return customerDataList.size();
    }

    @Override
    public CustomerData getItem(int position) {
        return customerDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row reuses the holder stored in its tag, so findViewById runs only when a row
        // is first inflated.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.activity_customer_list, null);
            // Locate the name button in the row layout
            holder.name = view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final CustomerData currCustomerData = customerDataList.get(position);
        holder.name.setText(currCustomerData.getCustomerName());
        // The listener is set on every bind because a recycled button may have shown a different
        // customer before.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedCustomer(currCustomerData);
            }
        });
        return view;
    }

    public void filter(String characterText) {
        // Lower-casing lets name matching ignore case and compares codes against the lower-cased
        // codes that AddCustomer stores.
        characterText = characterText.toLowerCase(Locale.getDefault());
        searchText = characterText;
        customerDataList.clear();

        // An exact match of a customer code unlocks the customers with that code
        for(CustomerData currCustomerData : allCustomerDataList) {
            if(currCustomerData.code == null)
                continue;

            // Example: "X1" becomes "x1"; a customer with code "x1" sets unlockCode, and the
            // rebuild then shows it through the exact-code branch even though its name lacks "x1".
            if(characterText.length() > 0 && currCustomerData.code.equals(characterText) )
                unlockCode = currCustomerData.code;
        }

        RepopulateView();
    }

    private void AddWithFilter(CustomerData data)
    {
        // Filtering for the unlock code (locked mechanism)
        if(data.code != null && (unlockCode == null || !data.code.equals(unlockCode)))
            return;

        // Filtering for the searchText
        if(searchText.length() == 0 ||
                data.getCustomerName().toLowerCase(Locale.getDefault()).contains(searchText)) {
            // Adding with selected character
            customerDataList.add(data);
        }
        // Adding if the search text equals the customer's code
        else if (data.code != null && searchText.length() > 0 && searchText.equals(data.code)) {
            customerDataList.add(data);
        }
    }

    public void RepopulateView()
    {
        customerDataList.clear();
        for(CustomerData currCustomerData : allCustomerDataList)
        {
            AddWithFilter(currCustomerData);
        }
        notifyDataSetChanged();
    }

    public void AddCustomer(CustomerData data)
    {
        if(data.code != null)
            data.code = data.code.toLowerCase(Locale.getDefault());
        this.allCustomerDataList.add(data);
        // The customer is appended to the visible rows only if it passes the current filter.
        AddWithFilter(data);
        notifyDataSetChanged();
    }

    @Override
    public void SelectedCustomer(CustomerData customerData)
    {
        // Without a callback, taps have no effect.
        if(callback != null)
        {
            callback.SelectedCustomer(customerData);
        }
    }
}
