/*
 * Shows one shop that takes appointments: onCreate reads the AppointmentShopBean from the
 * launching Intent, copies its strings into the text views, loads its logo through Picasso and
 * wires the book button to AppointmentActivity. The bean is kept in a field so the click listener
 * can still read it after onCreate returns, and attachBaseContext wraps the context so Calligraphy
 * fonts apply to this screen.
 */
package com.beldalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.beans.AppointmentShopBean;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Details of a nearby appointment shop (extra "shopBean") and a button that opens its
 * appointments.
 */
public class ShopDetailsActivity extends AppCompatActivity {

    private AppointmentShopBean shopBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_details);

        // The launching Intent must carry this extra; without it the cast yields null and the
        // first getter call below ends onCreate.
        shopBean = (AppointmentShopBean) getIntent().getSerializableExtra("shopBean");

        ((TextView) findViewById(R.id.act_shop_details_name)).setText(shopBean.getShopName());
        ((TextView) findViewById(R.id.act_shop_details_address)).setText(shopBean.getAddress());
        ((TextView) findViewById(R.id.act_shop_details_phone)).setText(shopBean.getPhone());
        ((TextView) findViewById(R.id.act_shop_details_rating)).setText(shopBean.getRating());
        ((TextView) findViewById(R.id.act_shop_details_distance)).setText(shopBean.getDistance());

        // As in AppointmentShopAdapter: only a real URL is loaded, else the layout's shop image
        // stays.
        ImageView logo = (ImageView) findViewById(R.id.act_shop_details_logo);
        // Rejects null, empty and the literal text "null", so a missing logo never reaches
        // Picasso; the shop drawable shows while loading and again if the load fails.
        if (shopBean.getLogo() != null && !shopBean.getLogo().equals("") && !shopBean.getLogo().equals("null")) {
            Picasso.with(this)
                    .load(shopBean.getLogo())
                    .error(R.drawable.shop)
                    .placeholder(R.drawable.shop)
                    .into(logo);
        }

        findViewById(R.id.act_shop_details_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same extras as DealFragment.showAppointments: the shop id and name.
                Intent intent = new Intent(ShopDetailsActivity.this, AppointmentActivity.class);
                // The key is dealid but the value is the shop id as decimal text, e.g. shopId 42
                // becomes "42"; getDealId() is not sent.
                intent.putExtra("dealid", String.valueOf(shopBean.getShopId()));
                intent.putExtra("dealname", shopBean.getShopName());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
