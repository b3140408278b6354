/*
 * Shows saved orders as cards in a RecyclerView, each card listing the order's addresses as
 * stacked rows with a route indicator. Taps, button presses and swipes are reported to a
 * caller-supplied listener by adapter position. onCreateViewHolder builds a ViewHolder that wires
 * its buttons and touch handler once, while onBindViewHolder rebuilds the address rows each time a
 * card is reused. The list passed to the constructor is stored as is and shared with the caller;
 * remove changes it and notifies the RecyclerView so both stay in step. getTripInfo formats one
 * order through a string resource for use outside the list.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FavoritesRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Every callback receives getAdapterPosition() read at the moment of the event, which can be
     * RecyclerView.NO_POSITION (-1) when the holder currently has no position.
     */
    interface onClickListener
    {
        void clicked(int position);
        void repeat(int position);
        void repeatBackwards(int position);
        /**
         * Called both by the delete button and by the swipe gesture, with the card's root view so
         * the receiver can act on it.
         */
        void swiped(View v, int position);
    }
    private List<Order> favorites;
    private onClickListener listener;
    /**
     * Built from the constructor's context and used only for the per-address rows inside each
     * card.
     */
    private LayoutInflater inflater;

    FavoritesRVAdapter(List<Order> favorites, Context context, onClickListener listener)
    {
        this.favorites = favorites;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the item view itself; attaching here
        // would add it twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_item, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        final Order order = favorites.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;

        // Reversing the route needs at least two addresses, so single-address orders hide the
        // button with GONE, which also frees its space in the layout.
        if(order.addresses.size() > 1)
            viewHolder.bRepeatBackwards.setVisibility(View.VISIBLE);
        else
            viewHolder.bRepeatBackwards.setVisibility(View.GONE);

        // Holders are recycled, so rows left from the previously bound order must be dropped
        // first, or rows would pile up on every rebind.
        viewHolder.container.removeAllViews();

        for (int i = 0; i < order.addresses.size();i++)
        {
            String address = order.addresses.get(i).title;
            View addressRow = inflater.inflate(R.layout.addresses_row, viewHolder.container ,false);

            DestinationIndicatorView divIcon = addressRow.findViewById(R.id.divIcon);
            if(divIcon != null)
            {
                // The inner else binds to the size check and the outer else-if to i == 0. With
                // three addresses the rows get START, MIDDLE, END; with one address the single row
                // gets SINGLE.
                if(i == 0)
                    if(order.addresses.size() == 1)
                        divIcon.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                    else
                        divIcon.setType(DestinationIndicatorView.IndicatorType.START);
                else if(i == order.addresses.size() - 1)
                    divIcon.setType(DestinationIndicatorView.IndicatorType.END);
                else
                    divIcon.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
            }

            TextView tvAddress = addressRow.findViewById(R.id.tvAddress);
            if(tvAddress != null)
            {
                StringBuilder titleBuilder = new StringBuilder(address);

                // The entrance is added only to the first address, e.g. "Main St 5" with entrance
                // "2" shows "Main St 5 / 2"; order.entrance must not be null, since equals is
                // called on it.
                if(i == 0)
                    if(!order.entrance.equals(""))
                    {
                        titleBuilder.append(" / ");
                        titleBuilder.append(order.entrance);
                    }

                tvAddress.setText(titleBuilder.toString());
            }
            viewHolder.container.addView(addressRow);
        }
    }

    @Override
    public int getItemCount()
    {
        return favorites.size();
    }

    /**
     * position must be a valid index into the shared list; the notification lets the RecyclerView
     * animate the removal instead of rebinding everything.
     */
    void remove(int position)
    {
        favorites.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Every view lookup is null-checked, so a layout without one of these buttons still binds
     * without failing.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;
        ImageButton ibDelete;
        Button bRepeat;
        Button bRepeatBackwards;

        ViewHolder(View itemView, final onClickListener listener)
        {
            super(itemView);
            container = itemView.findViewById(R.id.llFavoriteAddresses);

            bRepeat = itemView.findViewById(R.id.bRepeat);
            if(bRepeat != null)
            {
                bRepeat.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The position is read at click time rather than captured at bind time, so
                        // it reflects moves and removals since the card was bound.
                        listener.repeat(getAdapterPosition());
                    }
                });
            }

            bRepeatBackwards = itemView.findViewById(R.id.bRepeatBackwards);
            if(bRepeatBackwards != null)
            {
                bRepeatBackwards.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.repeatBackwards(getAdapterPosition());
                    }
                });
            }

            ibDelete = itemView.findViewById(R.id.ibDelete);
            if(ibDelete != null)
            {
                ibDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The delete button goes through swiped, the same path a finished swipe
                        // gesture takes.
                        listener.swiped(itemView, getAdapterPosition());
                    }
                });
            }

            // Implements horizontal swipe-to-dismiss plus tap detection; the fields below hold one
            // gesture's state per holder and are reset on each ACTION_DOWN.
            itemView.setOnTouchListener(new View.OnTouchListener()
            {

                float posX = 0;
                float posY = 0;
                float dX = 0;
                float dY = 0;
                boolean isTouched = false;
                boolean isClicked = false;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Half the measured card width is both the swipe threshold and the distance
                    // over which the card fades out.
                    int halfWidth = itemView.getMeasuredWidth() / 2;
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            {
                                // Returning true here is what makes the view receive the MOVE, UP
                                // and CANCEL events of the same gesture.
                                isTouched = true;
                                isClicked = true;
                                posX = event.getRawX();
                                posY = event.getRawY();
                                dX = 0;
                                dY = 0;
                                return true;
                            }
                        case MotionEvent.ACTION_MOVE:
                            {
                                if(isTouched)
                                {
                                    dX = event.getRawX() - posX;
                                    dY = event.getRawY() - posY;
                                    itemView.setTranslationX(dX);
                                    // Alpha falls linearly with horizontal drag: with halfWidth
                                    // 400, dX = 200 or -200 gives alpha 0.5.
                                    itemView.setAlpha(1 - Math.abs((dX/halfWidth)));

                                    // Once the drag reaches half the width, swiped fires and
                                    // isTouched is cleared. Later moves in this gesture are
                                    // ignored, and the spring-back animation on release is
                                    // skipped.
                                    if (Math.abs(dX) >= halfWidth)
                                    {
                                        if (listener != null)
                                        {
                                            listener.swiped(itemView, getAdapterPosition());
                                            isTouched = false;
                                        }
                                    }

                                    // Any movement over 5 px on either axis turns the gesture into
                                    // a drag, so releasing does not count as a tap; dX 3 and dY 4
                                    // still count as a tap.
                                    if((Math.abs(dY) > 5)||(Math.abs(dX) > 5))
                                        isClicked = false;
                                }
                                return false;
                            }
                        // There is no break, so after the tap check control falls through into
                        // ACTION_CANCEL and the card is reset the same way.
                        case MotionEvent.ACTION_UP:
                            {
                                if(isClicked)
                                    if(listener != null)
                                        listener.clicked(getAdapterPosition());
                            }
                        case MotionEvent.ACTION_CANCEL:
                            {
                                // View animations do not change properties, so translation and
                                // alpha are first set to their final values. The animation then
                                // only draws the card sliding back from dX and fading up from its
                                // dragged alpha over 200 ms.
                                itemView.setTranslationX(0);
                                if(isTouched)
                                {
                                    isTouched = false;
                                    AnimationSet animationSet = new AnimationSet(false);
                                    animationSet.setDuration(200);
                                    TranslateAnimation translateAnimation = new TranslateAnimation(dX, 0, 0, 0);
                                    itemView.setAlpha(1);
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(1 - Math.abs(dX/halfWidth), 1);
                                    animationSet.addAnimation(translateAnimation);
                                    animationSet.addAnimation(alphaAnimation);
                                    itemView.startAnimation(animationSet);
                                }
                                return false;
                            }
                        default:
                            return false;
                    }
                }
            });
        }
    }

    /**
     * from is the first address title, or the dash placeholder when there are none. For three
     * addresses, to holds the second and third entries, each followed by "<br/>". Both are passed
     * as format arguments to the c_fa_trip_info string.
     */
    static String getTripInfo(Order order, Context context)
    {
        // to keeps the placeholder when the order has fewer than two addresses.
        String from, to = "------------";

        from = order.addresses.size() > 0 ? order.addresses.get(0).title : "------------";

        if (order.addresses.size() > 1)
        {
            StringBuilder toBuilder = new StringBuilder();

            for(int i = 1; i < order.addresses.size();i++)
            {
                toBuilder.append(order.addresses.get(i));
                toBuilder.append("<br/>");
            }
            to = toBuilder.toString();
        }

        return context.getString(R.string.c_fa_trip_info, from, to);
    }
}
