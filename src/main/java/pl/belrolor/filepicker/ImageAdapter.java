/*
 * Supplies the picker's list rows: each name gets a row with its text and an icon. The icon is the
 * file image when the name ends with one of the given extensions, and the folder image otherwise.
 * The suffix test is the same as the picker's, so the entries the picker lets the user select are
 * the ones drawn as files.
 */
package pl.belrolor.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;
    String[] extensions;
    int[] icons;
    public ImageAdapter(Context context, ArrayList<String> values,String[] extensions) {
        // getView is overridden, so the layout resource passed to ArrayAdapter, -1 here, is not
        // used for rows.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.extensions=extensions;
    }

    private boolean CheckExtension(String path){
        for(int i=0;i<extensions.length;i++){
            if(path.endsWith(extensions[i])){
                return true;
            }
        }
        return false;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.text_view_imagestyle, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.title);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
        textView.setText(values.get(position));
        if(CheckExtension(values.get(position))) {
            imageView.setImageResource(R.mipmap.zip);
        }else{
            imageView.setImageResource(R.mipmap.folder);
        }
        return rowView;
    }
}
