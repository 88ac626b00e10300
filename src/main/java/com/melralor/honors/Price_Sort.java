/*
 * Orders ProductInfo items by their micros price from lowest to highest, comparing the long values
 * with compareTo so that two large prices cannot overflow as a subtraction would.
 */
package com.melralor.honors;

import com.hihonor.iap.sdk.bean.ProductInfo;

import java.util.Comparator;

public class Price_Sort implements Comparator<ProductInfo>
{
    public int compare(ProductInfo arg0, ProductInfo arg1)
    {
        //升序

        return Long.valueOf(arg0.getMicrosPrice()).compareTo(arg1.getMicrosPrice());
    }


}
