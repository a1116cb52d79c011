/*
 * Builds the home list from two parallel string arrays: row i shows titles[i], and tapping it
 * starts the activity whose fully qualified class name is classes[i]. The adapter is an anonymous
 * inline class with no state of its own; openStation turns a class name into an explicit intent.
 */
package com.mivorio.dev513556.app519050;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen and launcher: lists every station (R.array.station_titles) and opens the one
 * tapped (R.array.station_classes). It is the parent the stations navigate up to
 * (R.array.activity_000_classes).
 */
public class HomeActivity extends MivorioActivity
{
    @Override
    protected void setContentView()
    {
        // onCreate looks up R.id.recycler right after super.onCreate, so this layout must contain
        // it.
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // The row count comes from titles.length, so classes needs at least as many entries, in
        // the same order.
        final String[] classes = getResources().getStringArray(R.array.station_classes);
        final String[] titles = getResources().getStringArray(R.array.station_titles);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_row, parent, false);
                // ViewHolder is abstract, so an empty subclass is enough; binding reads views
                // through itemView.
                return new RecyclerView.ViewHolder(row)
                {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
            {
                ((TextView)holder.itemView.findViewById(R.id.title)).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is read at click time, not at bind time, so a recycled row
                        // opens its current station.
                        openStation(classes[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount()
            {
                return titles.length;
            }
        });
    }

    private void openStation(String className)
    {
        Intent intent = new Intent();
        // The name must belong to an activity declared in the manifest, or startActivity throws
        // ActivityNotFoundException.
        intent.setClassName(this, className);
        startActivity(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Replaces the default simple class name, "HomeActivity", in the view event.
        return "Home";
    }
}
