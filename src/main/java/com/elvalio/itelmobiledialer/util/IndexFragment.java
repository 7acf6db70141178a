/*
 * Shows a fixed side index of A to Z plus #, one row each. onCreateView inflates the layout and
 * fills the list through IndexAdapter. It then measures the list's full height, splits that height
 * into 27 equal bands keyed in a TreeMap, and hands the height and the bands to an
 * IndexScrollTouchListener.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IndexFragment extends Fragment
{ 
  int scrollPosition = 0;

	public static final int ZERO = 0;

	ListView indexList;
	ListView listView = null;
  
	 Map<String,Integer> indexMap =new HashMap<String,Integer>();
  	
	@Override
  public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate(R.layout.index_layout, container, false);  

    indexList = (ListView) view.findViewById(R.id.lvIndex);  

    IndexAdapter adapter = new IndexAdapter(getActivity());
    indexList.setAdapter(adapter);
    
    // Measuring the height AT_MOST a size no list reaches gives the height the list needs to show all
    // 27 rows, before any layout pass has run (an UNSPECIFIED height measures one row only).
    indexList.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,View.MeasureSpec.AT_MOST));

    int indexHeight = indexList.getMeasuredHeight(); 
    
    //sections var contains sections of index view height respectively
    TreeMap<Double, Integer> sections = new TreeMap<Double, Integer>();
    
    // Each of the 27 rows gets an equal share of the measured height. Example: 540 px gives bands
    // of 20, with keys 0 to 0, 19.9 to null, 20 to 1, 39.9 to null and so on. A floor lookup for y
    // 25 then finds 1, while y 39.95 finds null.
    double indexItemHeightPartition = (double) indexHeight/27; 
    double s = 0;    
    int section = 0; 
    
    while (s <= indexHeight){
    	sections.put(s, section);
    	s = s + indexItemHeightPartition;
    	sections.put(s - 0.1, null);    	
    	section++;
    }
    
    
    indexList.setOnTouchListener(new IndexScrollTouchListener(this, indexHeight, sections));
    return view;   
  }  
  
  
  
  /**
   * letters holds A through Z at positions 0 to 25 and # at 26, and getCount is fixed at 27 to
   * match.
   */
  final class IndexAdapter extends BaseAdapter {
    private String[] letters = new String[27];
    LayoutInflater inflater;

    IndexAdapter(Context context){
      for(int i = 0; i < 26; i++) {
        letters[i] = Character.toString((char) ('A' + i));
      }
      letters[26] = "#";
      
      // The cast requires the context to be an Activity; onCreateView passes getActivity().
      inflater = ((Activity)  context).getLayoutInflater();
    }

    public int getCount() {
      return 27;
    }

    public Object getItem(int position) {
      return letters[position];
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // A row is inflated, and its TextView stored in a ViewHolder tag, only when there is no
      // recycled view to reuse; otherwise the tag is read back.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.index_single_item, parent, false );

        holder = new ViewHolder();
        holder.textView = (TextView) convertView.findViewById(R.id.tvPhoneBookIndex);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.textView.setText(letters[position]);

      return convertView;
    }
    
    
    final class ViewHolder {
      TextView textView;
    }
  }
}
