/*
 * Handles swipe gestures for product, branch and employee list rows and passes each completed
 * swipe to a listener. The allowed swipe directions come from the constructor. For employee rows
 * they are narrowed by comparing the getCurrentRole value with the row's getRole value. Each
 * drawing and reset hook finds the row's foreground layout for the three known view holder types
 * and passes only that layout to ItemTouchHelper's default UI helper. That layout therefore slides
 * while the rest of the row keeps its place. Every hook catches and logs exceptions instead of
 * letting them leave the callback.
 */
package com.ixririx.imerchant.Utils;

import android.graphics.Canvas;
import android.util.Log;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.imerchant.Fragment.ManageAdminRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageBranchRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageProductRecyclerFragment;

public class SwipeToDeleteHelper extends ItemTouchHelper.SimpleCallback {
    private static final String LOG_TAG = SwipeToDeleteHelper.class.getSimpleName();
    /**
     * Called on every swipe without a null check, so the constructor must receive a non-null
     * listener.
     */
    private SwipeListener listener;

    /**
     * Constructs an ItemTouchHelper.SimpleCallback.
     *
     * @param dragDirs  The directions to which the front view can be dragged. See {@link ItemTouchHelper.SimpleCallback}
     * @param swipeDirs The direction to which the front view can be swiped. See {@link ItemTouchHelper.SimpleCallback}
     */
    public SwipeToDeleteHelper(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    /**
     * Adds the adapter position to the standard swipe arguments, so the receiver knows which item
     * the swiped row was showing.
     */
    public interface SwipeListener{
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Accepts every move without changing adapter data; whether drags happen at all depends on
        // the dragDirs given to the constructor.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item was removed or
        // changed before the next layout, so the listener can receive -1.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A null holder means the selection was cleared; that case is ignored here, and the
        // released row is reset in clearView.
        if (viewHolder != null) {
            try {
                ConstraintLayout surface = null;
                if (viewHolder instanceof ManageProductRecyclerFragment.ProductAdapter.ViewHolder) {
                    surface = ((ManageProductRecyclerFragment.ProductAdapter.ViewHolder) viewHolder).getSurface();
                } else if (viewHolder instanceof ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) {
                    surface = ((ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) viewHolder).getSurface();
                } else if (viewHolder instanceof ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) {
                    surface = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getSurfaceLayout();
                }
                // For holders of any other type, surface stays null and is passed on as it is.
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(surface);
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception", e);
            }
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        ConstraintLayout surface = null;
        try {
            if (viewHolder instanceof ManageProductRecyclerFragment.ProductAdapter.ViewHolder) {
                surface = ((ManageProductRecyclerFragment.ProductAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) {
                surface = ((ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) {
                surface = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getSurfaceLayout();
            }
            // Draws over the other children using only the surface layout and the current offsets
            // dX and dY.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, surface, dX, dY, actionState, isCurrentlyActive);
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        ConstraintLayout surface = null;
        try {
            if (viewHolder instanceof ManageProductRecyclerFragment.ProductAdapter.ViewHolder) {
                surface = ((ManageProductRecyclerFragment.ProductAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) {
                surface = ((ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) {
                surface = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getSurfaceLayout();
            }
            // Moves only the surface layout by dX and dY, so any part of the row outside it stays
            // in place as the surface slides.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, surface, dX, dY, actionState, isCurrentlyActive);
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        try {
            if (viewHolder instanceof ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) {
                String currentRole = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getCurrentRole();
                String targetRole = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getRole();
                // Returning 0 disables swiping for this row, and roles compare case-insensitively.
                // An EMPLOYEE current role blocks every row, a MANAGER cannot swipe ADMIN or
                // MANAGER rows, and an ADMIN cannot swipe ADMIN rows. For example, MANAGER over an
                // EMPLOYEE row falls through to the constructor's directions, as does any unlisted
                // current role.
                if (currentRole.equalsIgnoreCase("EMPLOYEE")) {
                    return 0;
                } else if (currentRole.equalsIgnoreCase("MANAGER")) {
                    if (targetRole.equalsIgnoreCase("ADMIN") || targetRole.equalsIgnoreCase("MANAGER")) {
                        return 0;
                    }
                } else if (currentRole.equalsIgnoreCase("ADMIN")) {
                    if (targetRole.equalsIgnoreCase("ADMIN")) {
                        return 0;
                    }
                }
            }

            // Product and branch rows, and employee rows not blocked above, get the swipe
            // directions given to the constructor.
            return super.getSwipeDirs(recyclerView, viewHolder);
        } catch (Exception e) {
            // A null role string throws a NullPointerException at the comparison above and is
            // logged here.
            Log.e(LOG_TAG, "exception", e);
        }

        // Reached only after an exception, so a failure disables swiping for that row instead of
        // allowing it.
        return 0;
    }

    @Override
    public int convertToAbsoluteDirection(int direction, int position) {

        return super.convertToAbsoluteDirection(direction, position);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        ConstraintLayout surface = null;
        try {
            if (viewHolder instanceof ManageProductRecyclerFragment.ProductAdapter.ViewHolder) {
                surface = ((ManageProductRecyclerFragment.ProductAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) {
                surface = ((ManageBranchRecyclerFragment.BranchAdapter.ViewHolder) viewHolder).getSurface();
            } else if (viewHolder instanceof ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) {
                surface = ((ManageAdminRecyclerFragment.EmployeeAdapter.ViewHolder) viewHolder).getSurfaceLayout();
            }
            // Returns the surface to its resting position after the swipe or drag ends, so a
            // reused row does not keep the offset.
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(surface);
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception", e);
        }
    }
}
