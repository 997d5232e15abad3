/*
 * Backs a list of tracks: each row shows the song name, artist and time of a Music item, plus a
 * download icon. addPage appends a page of items and advances a counter. clear empties the list
 * and sets the counter to 0. Rows reuse recycled views through a ViewHolder stored in the view's
 * tag.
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

public class KWAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts at 0 and rises by one per addPage call, so it equals the number of pages added since
	 * the last clear. After two pages, getPageNo returns 2.
	 */
	private int pageNo=0;
	private List<Music> musicList=new ArrayList<>();
	public KWAdapter(Context context){
		this.context=context;
	}
	
	public void addPage(List<Music> page){
		musicList.addAll(page);
		pageNo++;
		notifyDataSetChanged();
	}
	public void clear(){
		pageNo=0;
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
		// Inflation and child lookup happen only when no recycled row is passed in. Otherwise the
		// holder comes back from the tag set here.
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
