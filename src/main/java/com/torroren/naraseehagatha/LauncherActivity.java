/*
 * Shows a two-column grid built from two parallel string arrays: titles give the labels and class
 * names give the targets. A tap starts the activity whose class name sits at the tapped position.
 * The grid's length comes from the titles, so the class array needs at least as many entries, in
 * the same order.
 */
package com.torroren.naraseehagatha;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's start: a grid of the screens' titles (R.array.launcher_screen_titles); a tap opens that screen. */
public class LauncherActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] titles = getResources().getStringArray(R.array.launcher_screen_titles);
        // Parallel to titles: entry i is the fully qualified class of the screen that title i
        // opens.
        final String[] classes = getResources().getStringArray(R.array.launcher_screen_classes);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so the class name comes from the row
                        // the holder shows now; setClassName with this context starts the activity
                        // from its class name string.
                        startActivity(new Intent().setClassName(LauncherActivity.this,
                                classes[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from titles alone.
                return titles.length;
            }
        });
    }

    @Override
    protected void setContentView() {
        // Supplies the launcher layout, which has to contain the R.id.recycler view that onCreate
        // looks up.
        setContentView(R.layout.launcher);
    }
}
