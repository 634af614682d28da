/*
 * Fills the appointment shop list rows with the logo, name, address, rating and distance, and
 * wires call, book and heart buttons. Call asks for confirmation before opening the dialer with
 * the shop phone, and book opens AppointmentActivity for that shop. Heart state lives in the
 * adapter's set of shop ids rather than in the views, so a freshly inflated row can get its red
 * tint back.
 */
package com.beldalia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.AppointmentActivity;
import com.beldalia.beans.AppointmentShopBean;
import com.beldalia.dialog.MessageDialog;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppointmentShopAdapter extends ArrayAdapter<AppointmentShopBean> {
    /**
     * The layout id inflated for every row.
     */
    int resource;
    Context context;
    List<AppointmentShopBean> appointmentShopBeans;
    /**
     * Ids of the shops whose heart is marked, each flipped by a heart click on that shop's row.
     */
    Set<Integer> pressed = new HashSet<>();

    public AppointmentShopAdapter(Context context, int resource, List<AppointmentShopBean> appointmentShopBeans) {
        super(context, resource, appointmentShopBeans);
        this.context = context;
        this.resource = resource;
        this.appointmentShopBeans = appointmentShopBeans;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row instead of using convertView, so tint and listeners always
        // start from the layout; the pressed set restores the red mark.
        View view = inflater.inflate(resource, null, false);

        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        TextView shopName = (TextView) view.findViewById(R.id.shopName);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView rating = (TextView) view.findViewById(R.id.rating);
        TextView distance = (TextView) view.findViewById(R.id.distance);
        Button call = (Button) view.findViewById(R.id.call);
        Button book = (Button) view.findViewById(R.id.book);
        final ImageView fav = (ImageView) view.findViewById(R.id.fav);
        final AppointmentShopBean appointmentShopBean = appointmentShopBeans.get(position);
        // Only the red tint is applied here; unmarked rows keep the layout's own tint.
        if (pressed.contains(appointmentShopBean.getShopId())) {
            fav.setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        }
        // The logo is skipped when it is null, empty or the literal text "null", leaving the
        // layout's image in place.
        if (appointmentShopBean.getLogo()!=null && !appointmentShopBean.getLogo().equals("") && !appointmentShopBean.getLogo().equals("null")) {
            Picasso.with(context)
                    .load(appointmentShopBean.getLogo())
                    .error(R.drawable.shop)
                    .placeholder(R.drawable.shop)
                    .into(logo);
        }
        shopName.setText(appointmentShopBean.getShopName());
        address.setText(appointmentShopBean.getAddress());
        rating.setText(appointmentShopBean.getRating());
        distance.setText(appointmentShopBean.getDistance());
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asked first, as DealFragment.call does; only Yes opens the dialer.
                MessageDialog.showMessageDialog(context, "Call " + appointmentShopBean.getPhone(), "Yes", "No", new MessageDialog.YesNoListener() {
                    @Override
                    public void onDecision(View v, Dialog parent, boolean des) {
                        parent.dismiss();
                        if (des) {
                            // ACTION_VIEW with a tel: URI opens the dialer with the number filled
                            // in; it does not place the call.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + appointmentShopBean.getPhone())));
                        }
                    }
                });
            }
        });
        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same extras as ShopDetailsActivity's book button: the shop id and name.
                Intent intent = new Intent(context, AppointmentActivity.class);
                // The shop id is converted to a String before it is put in the extras.
                intent.putExtra("dealid", String.valueOf(appointmentShopBean.getShopId()));
                intent.putExtra("dealname", appointmentShopBean.getShopName());
                context.startActivity(intent);
            }
        });
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle example: the first click on shop 7 tints the heart red and adds 7, and a
                // second click tints it gray and removes 7.
                if (!pressed.contains(appointmentShopBean.getShopId())) {
                    fav.setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                    pressed.add(appointmentShopBean.getShopId());
                } else {
                    fav.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                    pressed.remove(appointmentShopBean.getShopId());
                }
            }
        });
        return view;
    }
}
