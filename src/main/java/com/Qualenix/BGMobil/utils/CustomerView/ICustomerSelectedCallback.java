/*
 * Receives the customer whose name button was tapped in the list.
 */
package com.Qualenix.BGMobil.utils.CustomerView;

import com.Qualenix.BGMobil.DataStorage.CustomerData;

public interface ICustomerSelectedCallback {
    public void SelectedCustomer(CustomerData customerData);
}
