/*
 * Binds a list of DataEntity.DataBean app entries to grid tiles, each showing an icon, a name and
 * an install-state label. The label comes from asking Utils whether the package is installed and
 * whether an update is available for the entry's version code. Focus drives the interaction:
 * gaining focus swaps the tile background and attaches a click handler. That handler either
 * launches the installed app through an explicit intent or passes the position and download URL to
 * the OnItemClickListener that the hosting fragment sets. The isUpdate field is shared by every
 * row and is rewritten on each bind, focus change and click.
 */
package com.cyrivia.install;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hzy.platinum.media.view.MyProgressBar;
import com.cyrivia.castplus.MainFraActivity;
import com.cyrivia.castplus.R;
import com.cyrivia.castplus.Utils;
import com.cyrivia.model.DataEntity;

import java.util.List;

public class InstallAdapter extends RecyclerView.Adapter<InstallAdapter.ViewHolder> {

    private static final String TAG = "com.cyrivia.installAD";

    private Context context;
    /**
     * Holds only the latest Utils.isUpdateAvailable result for whichever row asked last. Every
     * reader recomputes it just before use, so no row depends on a value left by another row.
     */
    boolean isUpdate = false;
    //数据源 data
    private List<DataEntity.DataBean> data;

    /**
     * The list reference is stored as given, so binding and getItemCount follow whatever list the
     * caller passed. InstallFragment builds a new adapter for each list it fetches.
     */
    public InstallAdapter(Context context, List<DataEntity.DataBean> data) {
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; attaching here
        // as well would add the view to the parent twice.
        View itemview = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The position must lie within getItemCount, since the bean is read straight from the
        // list.
        final DataEntity.DataBean dataBean = data.get(position);
        // Captured now so the click handler created later can pass this entry's download URL to
        // the listener.
        String url = dataBean.getAppDownload();
        Glide.with(context).load(dataBean.getIMG()).into(holder.imageView);
        // Install state and launch activity name are written back into the bean, so the bean
        // always carries the values from its most recent bind.
        boolean isHasApp = Utils.isHasApp(context, dataBean.getPackageName());
        dataBean.setActivityName(Utils.activityName(context,dataBean.getPackageName()));
        Log.d(TAG, "onBindViewHolder:    activityName = " + dataBean.getActivityName() + "   " + isHasApp);
        dataBean.setHasApp(isHasApp);
        // There are three label states. Not installed gives "未安装" on noinsapp. Installed with
        // isUpdateAvailable returning true gives "待更新" on insapp1. Installed with no update gives
        // "已安装" on insapp.
        if (isHasApp) {
            isUpdate = Utils.isUpdateAvailable(context, dataBean.getPackageName(), dataBean.getVersionCode());
            if (!isUpdate) {
                holder.installTextView.setText("已安装");
                holder.installTextView.setBackgroundResource(R.drawable.insapp);
            } else {
                holder.installTextView.setText("待更新");
                holder.installTextView.setBackgroundResource(R.drawable.insapp1);
            }
        } else {
            holder.installTextView.setText("未安装");
            holder.installTextView.setBackgroundResource(R.drawable.noinsapp);
        }
        holder.textView.setText(dataBean.getAppName());

        // Repeats the label choice on every focus change. isHasApp is the value captured at bind
        // time, so an install made after binding only shows once the row is rebound, while update
        // availability is queried again each time.
        holder.linearLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (isHasApp) {
                    isUpdate = Utils.isUpdateAvailable(context, dataBean.getPackageName(), dataBean.getVersionCode());
                    if (!isUpdate) {
                        holder.installTextView.setText("已安装");
                        holder.installTextView.setBackgroundResource(R.drawable.insapp);
                    } else {
                        holder.installTextView.setText("待更新");
                        holder.installTextView.setBackgroundResource(R.drawable.insapp1);
                    }
                } else {
                    holder.installTextView.setText("未安装");
                    holder.installTextView.setBackgroundResource(R.drawable.noinsapp);
                }
                // The click handler is attached only when the tile gains focus, and each gain
                // replaces the previous handler. A tile that has never been focused has no click
                // handler from this code.
                if (hasFocus) {
                    holder.linearLayout.setBackgroundResource(R.drawable.appnofocus);
                    holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // InstallFragment sets current_fragment to 4 when it becomes visible,
                            // so clicks are ignored while another page is current.
                            if (Utils.current_fragment == 4) {
                                // This stays null until InstallFragment's setupItemClick runs,
                                // which happens just after the adapter is attached; clicks before
                                // that do nothing.
                                if (onItemClickListener != null) {
                                    if (isHasApp) {
                                        isUpdate = Utils.isUpdateAvailable(context, dataBean.getPackageName(), dataBean.getVersionCode());
                                        Log.d(TAG, "onClick: isUpdate == " + isUpdate);
                                        // With no update pending, the app is launched. An update
                                        // pending or a missing app both fall through to the
                                        // listener with the download URL.
                                        if (!isUpdate) {
                                            // The package that MainFraActivity belongs to gets a
                                            // toast instead of being launched again.
                                            if (!dataBean.getPackageName().equals("com.cyrivia.castplus")) {
                                                Intent intent = new Intent();
                                                if (!dataBean.getPackageName().equals(" com.shafa.market")) {
                                                    intent.setClassName(dataBean.getPackageName(), dataBean.getActivityName());
                                                } else {
                                                    intent.setClassName("com.shafa.market", dataBean.getActivityName());
                                                }

                                                // NEW_TASK is required because this context can be
                                                // an application context, which is what
                                                // InstallFragment passes in, and starting an
                                                // activity from a non-activity context needs this
                                                // flag.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Log.d(TAG, "onClick: ");
                                                InstallAdapter.this.context.startActivity(intent);
                                            } else {
                                                Toast.makeText(MainFraActivity.getAppContext(), "当前正处于 青峰鸟Cast+ 应用", Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            //数据源 data - url
                                            onItemClickListener.onItemClick(position, url);
                                        }
                                    } else {
                                        //数据源 data - url
                                        onItemClickListener.onItemClick(position, url);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Losing focus restores the unfocused background; the click handler set on
                    // focus gain stays attached.
                    holder.linearLayout.setBackgroundResource(R.drawable.apphasfocus);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list as currently held, so changes the caller makes to that list take effect
        // only once the RecyclerView is told to rebind.
        return data.size();
    }

    //放大缩小动画
    private void scale(View v, boolean enlarge) {
        ObjectAnimator scaleToBigX;
        ObjectAnimator scaleToBigY;
        if (enlarge) {
            scaleToBigX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.15f);
            scaleToBigY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.15f);
        } else {
            scaleToBigX = ObjectAnimator.ofFloat(v, "scaleX", 1.15f, 1.0f);
            scaleToBigY = ObjectAnimator.ofFloat(v, "scaleY", 1.15f, 1.0f);
        }
        scaleToBigX.start();
        scaleToBigY.start();
    }

    //创建内部类 ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView, installTextView;
        ConstraintLayout linearLayout;
        MyProgressBar progressBar;

        /**
         * Each view is looked up once per holder. progressBar is not touched by the adapter;
         * InstallFragment shows it and sets its count while a download runs.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.item_linear);
            installTextView = itemView.findViewById(R.id.tv_ins);
            imageView = itemView.findViewById(R.id.item_image);
            textView = itemView.findViewById(R.id.item_text);
            progressBar = itemView.findViewById(R.id.item_progress);
        }
    }

    /**
     * Set by the hosting fragment after construction; the click path checks it for null.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the adapter position and the entry's download URL. The fragment uses the position
     * to find the row's holder when reporting download progress.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String url);
    }
}
