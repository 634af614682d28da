/*
 * Converts a JSON array of shop objects from the server into AppointmentShopBean instances,
 * copying two integer ids and seven string fields from each element.
 */
package com.beldalia.utility;

import com.beldalia.beans.AppointmentShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static List<AppointmentShopBean> getAppointmnetShopsFromJsonArray(JSONArray jsonArray){
        List<AppointmentShopBean> appointmentShopBeans = new ArrayList<AppointmentShopBean>();
        // Every field is required; the first element that is not an object or lacks a key ends
        // parsing, and the beans built so far are returned. Example: if the third element has no
        // shop_phone, the list holds two beans. A null array yields an empty list.
        try {
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                AppointmentShopBean appointmentShopBean = new AppointmentShopBean();
                appointmentShopBean.setDealId(jsonObject.getInt("deal_id"));
                appointmentShopBean.setShopId(jsonObject.getInt("shop_id"));
                appointmentShopBean.setOwnerName(jsonObject.getString("shop_owner_name"));
                appointmentShopBean.setShopName(jsonObject.getString("shop_name"));
                appointmentShopBean.setAddress(jsonObject.getString("shop_address"));
                appointmentShopBean.setPhone(jsonObject.getString("shop_phone"));
                appointmentShopBean.setRating(jsonObject.getString("shop_rating"));
                appointmentShopBean.setDistance(jsonObject.getString("distance"));
                appointmentShopBean.setLogo(jsonObject.getString("shop_logo_url"));

                appointmentShopBeans.add(appointmentShopBean);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return appointmentShopBeans;
    }
}
