/*
 * Backs a list of tracks: each row shows the song name, artist and time of a Music item, plus a
 * download icon. Items arrive in pages through addPage, which appends them and advances a page
 * counter. clear empties the list and sets the counter back to 1. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.free.mp3.downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.mp3.downloader.Music;
import com.free.mp3.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class KGAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Counts from 1 and rises by one per addPage call, so after the first page getPageNo returns
	 * 2.
	 */
	private int pageNo=1;
	private List<Music> musicList=new ArrayList<>();
	public KGAdapter(Context context){
		this.context=context;
	}
	
	public void addPage(List<Music> page){
		musicList.addAll(page);
		pageNo++;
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
		// The position serves as the id, so ids are not stable across clear or new data.
		return pos;
	}

	public int getPageNo(){
		return pageNo;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder mHolder;
		// Inflation and child lookup happen only for a fresh row. A recycled row gets its holder
		// back from the tag, which saves repeated findViewById calls.
		if(view==null){
			view= LayoutInflater.from(context).inflate(R.layout.adapter_music, viewgroup, false);
			mHolder=new ViewHolder();
			mHolder.tvSongname=view.findViewById(R.id.tv_songname);
			mHolder.tvArtist=view.findViewById(R.id.tv_artist);
			mHolder.ivDownload=view.findViewById(R.id.iv_download);
			mHolder.tvTime=view.findViewById(R.id.tv_time);
			view.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) view.getTag();
		}
		mHolder.tvSongname.setText(musicList.get(i).getSongname());
		mHolder.tvArtist.setText(musicList.get(i).getArtistname());
		mHolder.ivDownload.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				}});
		mHolder.tvTime.setText(musicList.get(i).getTime());
		return view;
	}
	class ViewHolder{
		private TextView tvSongname,tvArtist,tvTime;
		private ImageView ivDownload;
	}
}
