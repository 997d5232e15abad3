/*
 * Backs a list of downloaded tracks: each row shows a title and the getMp3url() string, and a tap
 * on the row's icon opens a confirmation dialog that deletes the file at that path and drops the
 * row. Pages of Music items are appended by addPage, which also advances pageNo. clear resets both
 * the list and the counter. Rows reuse recycled views through a ViewHolder kept in the view's tag.
 */
package com.free.mp3.downloader.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.free.mp3.downloader.Music;
import com.free.mp3.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts at 1 and rises by one per addPage call, so after two pages getPageNo returns 3. clear
	 * puts it back to 1.
	 */
	private int pageNo=1;
	private List<Music> musicList=new ArrayList<>();
	public DownloadedAdapter(Context context){
		this.context=context;
	}
	
	public void addPage(List<Music> page){
		musicList.addAll(page);
		pageNo++;
		// Makes the attached list view re-read getCount and rebind its rows; without this call the
		// appended items would not appear.
		notifyDataSetChanged();
	}
	public void clear(){
		pageNo=1;
		musicList.clear();
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Music getItem(int pos) {
		return musicList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the id, so ids shift when an earlier row is removed.
		return pos;
	}

	public int getPageNo(){
		return pageNo;
	}
	
	@Override
	public View getView(final int i, View view, ViewGroup viewgroup) {
		ViewHolder mHolder;
		// A null view means no recycled row is available, so the row is inflated and its children
		// are looked up once. Passing false lets the list view attach the row itself.
		if(view==null){
			view= LayoutInflater.from(context).inflate(R.layout.adapter_downloaded, viewgroup, false);
			mHolder=new ViewHolder();
			mHolder.tvTitle = view.findViewById(R.id.tv_title);
			mHolder.tvPath = view.findViewById(R.id.tv_path);
			mHolder.iv_download_music = view.findViewById(R.id.iv_download_music);
			view.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) view.getTag();
		}
		mHolder.tvTitle.setText(musicList.get(i).getTitle());
		mHolder.tvPath.setText(musicList.get(i).getMp3url());
		// The listener is replaced on every bind, so a recycled row acts on the position it was
		// last bound to.
		mHolder.iv_download_music.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						new AlertDialog.Builder(context)
							.setTitle("Удалить?")
							.setMessage(musicList.get(i).getTitle())
							.setPositiveButton("Удалить", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
										// getMp3url() is treated as a local file path here. The
										// row is dropped once the file is deleted or already gone.
										File file = new File(musicList.get(i).getMp3url());
										if (file.delete() || !file.exists()) { remove(i); }
							}
									})
							.setNegativeButton("Отмена", null).create().show();
						}});
		return view;
	}
	class ViewHolder{
		private TextView tvTitle,tvPath;
		private ImageView iv_download_music;
	}

	
	/**
	 * Removes by index, then refreshes the list. An index outside 0..size-1 makes List.remove
	 * throw IndexOutOfBoundsException.
	 */
	public void remove(int pos){
		musicList.remove(pos);
		notifyDataSetChanged();
	}

}
