/*
 * Collects an order, a user level and a view option through chained setters, then initialize()
 * opens one of two screens from the given activity and waits for its result. The user option opens
 * the client request screen with no extras. The admin option opens the request details screen and
 * passes it the order and the user level.
 */
package com.solrino.delivery;

import android.app.Activity;
import android.content.Intent;

import com.solrino.delivery.activities.ActivityDeliveryRequestDetails;
import com.solrino.delivery.activities.ClientRequestDeliveryActivity;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.OrderRequest;

import java.io.Serializable;

public class RequestDeliveryData implements Serializable {

    /**
     * Stays null until setViewOption is called, and while it is null initialize() starts nothing.
     */
    public String viewOption=null;
    public OrderRequest orderRequest;
    public double userLevel;

    public Activity activity;

    public RequestDeliveryData(Activity activity){
        this.activity = activity;
    }

    public RequestDeliveryData setDeliveryRequestData(OrderRequest orderRequest){
        this.orderRequest = orderRequest;
        return this;
    }

    public RequestDeliveryData setUserLevel(double userLevel){
        this.userLevel = userLevel;
        return this;
    }

    public RequestDeliveryData setViewOption(String viewOption){
        this.viewOption = viewOption;
        return this;
    }

    /**
     * Both branches use ADMIN_REQUEST_CODE, so the caller's onActivityResult cannot tell the two
     * screens apart by request code. An unknown option or a null activity starts nothing.
     */
    public void initialize(){
        if (this.activity != null){
            if (this.viewOption != null){
                if (this.viewOption.equals(Constants.VIEW_OPTION_USER)){
                    Intent requestOrder = new Intent(activity, ClientRequestDeliveryActivity.class);
                    activity.startActivityForResult(requestOrder, Constants.ADMIN_REQUEST_CODE);
                }
                else if(this.viewOption.equals(Constants.VIEW_OPTION_ADMIN)){
                    Intent intent = new Intent(activity, ActivityDeliveryRequestDetails.class);
                    intent.putExtra(Constants.ADMIN_PARAMS, orderRequest);
                    intent.putExtra(Constants.USER_LEVEL, userLevel);
                    activity.startActivityForResult(intent, Constants.ADMIN_REQUEST_CODE);
                }
            }
        }
    }
}
